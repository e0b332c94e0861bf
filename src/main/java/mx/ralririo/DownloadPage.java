/*
 * Shows the download service's queue in a list and turns row clicks into service calls. mHelper is
 * driven by onStart and onStop and is given this page as its connection callback. onConnected
 * stores the service and registers the page for download events, and onDisconnected undoes both.
 * Each event refreshes the adapter: a ready list replaces its rows, progress redraws them, and
 * other changes reload its data.
 */
package mx.ralririo;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import mx.ralririo.adapterViews.DownloadAdapter;
import mx.ralririo.common.Utils;
import mx.ralririo.core.models.DownloadSummary;
import mx.ralririo.services.downloads.DownloadService;
import mx.ralririo.services.downloads.DownloadServiceActivity;

/**
 * Downloads page: the service's queue in sections by status. The row's first button pauses or
 * resumes the current download, starts a queued one next, or retries a failed or cancelled one;
 * the second cancels it.
 */
public class DownloadPage extends AppCompatActivity implements
        DownloadService.Client.Callback,
        DownloadService.Callback,
        DownloadAdapter.OnItemClickListener
{
    /**
     * Built with this page as both the activity and the client callback; it receives the page's
     * onStart and onStop below.
     */
    private final DownloadServiceActivity.Helper mHelper = new DownloadServiceActivity.Helper(this, this);
    /**
     * Null until onConnected and again after onDisconnected, so each use checks it first.
     */
    protected DownloadService mService;
    private DownloadAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setTitle("Descargas");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Utils.setAppTheme(this);

        mAdapter = new DownloadAdapter(this);
        RecyclerView recyclerView = findViewById(R.id.downloads_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(mAdapter);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        mHelper.onStart();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mHelper.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onItemClick(DownloadSummary item, int action)
    {
        // A click before the service is connected does nothing, not even a refresh.
        if (mService == null)
            return;

        // action 1 is the row's play/pause button, 2 its remove button
        if (action == 2)
            mService.cancel(item);
        else if (item.status == 1)
        {
            // A status 1 row toggles: if it is paused it resumes, otherwise it pauses.
            if (item.downloadPaused)
                mService.resume();
            else
                mService.pause();
        }
        else if (item.status == 2)
            mService.startNext(item);
        else if (item.status == 3 || item.status == 0)
            mService.retryDownload(item);

        // Runs after every handled click, including an action 1 on a status that no branch
        // matches.
        mAdapter.updateDownloadData();
    }

    @Override
    public void onConnected(DownloadService service)
    {
        mService = service;
        mService.addCallback(this);
    }

    @Override
    public void onDisconnected()
    {
        // Unregisters only when a service was stored, so a disconnect that comes first does not
        // dereference null.
        if (mService != null)
            mService.removeCallback(this);

        mService = null;
    }

    @Override
    public void onDownloadReady(List<DownloadSummary> down)
    {
        mAdapter.setDownloadList(down);
    }

    @Override
    public void onDownloadUpdate(int downloadId, int percent, double speed)
    {
        // Progress ignores the id, percent and speed given here; the adapter redraws from its own
        // data.
        mAdapter.newUpdateUI();
    }

    @Override
    public void onDownloadComplete(int downloadId, String path, boolean isFav)
    {
        mAdapter.updateDownloadData();
    }

    @Override
    public void onDownloadCanceled(int downloadId)
    {
        mAdapter.updateDownloadData();
    }

    @Override
    public void onDownloadError(int downloadId)
    {
        mAdapter.updateDownloadData();
    }

    @Override
    public void onDownloadUpdateUI()
    {
        mAdapter.updateDownloadData();
    }

    /**
     * Only the failure callback that carries a retry count leaves the rows as they are.
     */
    @Override
    public void onDownloadFailed(int downloadId, int retries) {}
}
