package app.selrirex;

import android.content.Intent;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class InicioActivityTest extends TesteBase {

    @Test
    public void loginGravaPreferenciasEAbreAHome() {
        logarDemo();
        assertEquals("1", prefs().getString("USUARIO", ""));
        assertEquals("demo@selrirex.app", prefs().getString("LOGIN", ""));
        assertEquals("1990-05-14", prefs().getString("NASCIMENTO", ""));
        String token = prefs().getString("TOKEN", "");
        assertEquals(token, linha("usuarios", "us_codigo", "1").get("us_token"));

        // com o TOKEN gravado, o launcher segue direto para a home
        InicioActivity inicio = abrir(InicioActivity.class);
        Intent proxima = shadowOf(inicio).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), proxima.getComponent().getClassName());
        assertTrue(inicio.isFinishing());
    }
}
