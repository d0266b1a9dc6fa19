/*
 * Application subclass that holds one Volley RequestQueue and one shared DadosUsuario for the
 * whole process, both created in onCreate.
 */
package app.selrirex.Dados;

import android.app.Application;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

public class MyApplication extends Application {
    private RequestQueue rq;
    private DadosUsuario dadosUsuario;

    @Override
    public void onCreate() {
        super.onCreate();
        // Built from the application context, so the queue is not tied to any single Activity.
        rq = Volley.newRequestQueue(this);
        dadosUsuario = new DadosUsuario();
    }

    public RequestQueue getRequestQueue(){
        return rq;
    }

    public DadosUsuario getDadosUsuario() {
        return dadosUsuario;
    }

    /**
     * Replaces the instance that every later getDadosUsuario caller receives.
     */
    public void setDadosUsuario(DadosUsuario dadosUsuario) {
        this.dadosUsuario = dadosUsuario;
    }

}
