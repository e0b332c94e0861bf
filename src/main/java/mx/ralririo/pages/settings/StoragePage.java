/*
 * Lists the storage volumes in a RecyclerView through StorageAdapter and confirms each choice with
 * a short toast. The toolbar's up arrow closes the page.
 */
package mx.ralririo.pages.settings;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import mx.ralririo.R;
import mx.ralririo.adapterViews.StorageAdapter;
import mx.ralririo.common.Utils;
import mx.ralririo.core.files.StorageHelper;

/**
 * Storage choice: the volumes StorageAdapter lists. Choosing one saves it as DOWNLOADS_PATH (the
 * adapter does), where new downloads go.
 */
public class StoragePage extends AppCompatActivity implements StorageAdapter.OnItemClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_page);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        Utils.setAppTheme(this);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The page is passed twice: once as the adapter's context and once as the listener that
        // gets onItemClick.
        recyclerView.setAdapter(new StorageAdapter(this, this));
    }

    @Override
    public void onItemClick(StorageHelper.StorageVolume storageVolume) {
        // The volume's File prints as its root path, such as /storage/emulated/0.
        Toast.makeText(this, "Las descargas se guardarán en " + storageVolume.file, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves like the back key, and the super call still runs for every item.
        if (item.getItemId() == android.R.id.home)
            onBackPressed();
        return super.onOptionsItemSelected(item);
    }
}
