/*
 * Reports whether the device has a connected Wi-Fi or mobile network, using the Context given to
 * the constructor. The overload that takes a View also hides that view when connected and shows it
 * when not.
 */
package app.selrirex.Codes;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

public class TestConection {
    private Context context;
    private View view;

    public TestConection(Context contexto){
        // The Context is needed by both methods to reach the connectivity service.
        this.context = contexto;
    }

    public boolean isConected(){
        // Wi-Fi is checked before mobile; if the service is unavailable, the method returns false.
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null && networkInfo.isConnected()){
                return true;
            }
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo != null && networkInfo.isConnected()){
                return true;
            }
        }
        return false;
    }

    /**
     * The parameter shadows the view field, so only the passed view is changed; it must not be
     * null.
     */
    public boolean isConected(View view){
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if(networkInfo != null && networkInfo.isConnected()){
                view.setVisibility(View.GONE);
                return true;
            }
            networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if(networkInfo != null && networkInfo.isConnected()){
                view.setVisibility(View.GONE);
                return true;
            }
        }
        // Reached when neither network is connected or the manager is null.
        view.setVisibility(View.VISIBLE);
        return false;
    }

}
