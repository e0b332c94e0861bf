/*
 * Keeps an activity bound to DownloadService only while it is started, through a Helper that wraps
 * a DownloadService.Client. The Helper stores the service and passes each connect or disconnect to
 * the activity first, then to every registered fragment callback. onStart connects, and onStop
 * reports a disconnect to all listeners before unbinding.
 */
package mx.ralririo.services.downloads;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;

import mx.ralririo.common.utils.Log;

public class DownloadServiceActivity extends Activity implements DownloadService.Client.Callback{
    protected DownloadService mService;
    /**
     * The activity serves both as the Context for binding and as the callback that receives the
     * service into mService.
     */
    private final Helper mHelper = new Helper(this, this);
    @Override
    protected void onStart(){
        super.onStart();
        mHelper.onStart();
    }
    @Override
    protected void onStop(){
        super.onStop();
        mHelper.onStop();
    }
    public Helper getHelper(){
        return mHelper;
    }
    @Override
    public void onConnected(DownloadService service){
        mService = service;
    }
    @Override
    public void onDisconnected(){
        mService = null;
    }
    public static class Helper{
        DownloadService mService;
        private ArrayList<DownloadService.Client.Callback> mFragmentCallbacks = new ArrayList<>();
        /**
         * Field initializers run before the constructor body, so this callback already exists when
         * the constructor hands it to the Client.
         */
        private final DownloadService.Client.Callback mClientCallback = new DownloadService.Client.Callback(){
            @Override
            public void onConnected(DownloadService service){
                Helper.this.mService = service;
                Helper.this.mActivityCallback.onConnected(service);
                for(DownloadService.Client.Callback callback : Helper.this.mFragmentCallbacks)
                    callback.onConnected(Helper.this.mService);
                Log.d("mSA", "onConnected");
            }
            @Override
            public void onDisconnected(){
                Helper.this.mService = null;
                Helper.this.mActivityCallback.onDisconnected();
                for(DownloadService.Client.Callback callback : Helper.this.mFragmentCallbacks)
                    callback.onDisconnected();
            }
        };
        private DownloadService.Client mClient;
        private final DownloadService.Client.Callback mActivityCallback;
        public Helper(Context context, DownloadService.Client.Callback callback){
            mClient = new DownloadService.Client(context, mClientCallback);
            mActivityCallback = callback;
        }
        public void registerFragment(DownloadService.Client.Callback cb){
            if(cb == null)
                throw new IllegalArgumentException("connectCb can't be null");
            mFragmentCallbacks.add(cb);
            // A fragment registering after the connection is made gets onConnected at once instead
            // of waiting for the next connection. Registering the same callback twice makes it
            // receive each event twice.
            if(mService != null)
                cb.onConnected(mService);
        }
        public void unregisterFragment(DownloadService.Client.Callback cb){
            // The fragment is told to drop the service before it is removed; remove drops only one
            // occurrence of the callback.
            if(mService != null)
                cb.onDisconnected();
            mFragmentCallbacks.remove(cb);
        }
        public void onStart(){
            mClient.connect();
        }
        public void onStop(){
            // Dispatching onDisconnected here makes the activity and all fragments drop the
            // service reference as soon as the activity stops, before the client unbinds.
            mClientCallback.onDisconnected();
            mClient.disconnect();
        }
    }
}
