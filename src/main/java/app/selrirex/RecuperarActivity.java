/*
 * Walks the user through password recovery in three panels shown one at a time: enter the e-mail,
 * enter the code the server sends, then type the new password twice. The first two steps post the
 * same COD_USUARIOS action, with the code added only in the second, and the reply's retorno value
 * decides whether showLayout advances to the next panel. The last step posts SNH_USUARIOS with
 * e-mail, new password and code, and closes the screen on success. The e-mail typed in the first
 * panel stays in et_recuperar and is read again in every later step, while loading disables all
 * inputs as each request runs.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.selrirex.Codes.TestConection;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecuperarActivity extends AppCompatActivity {

    /**
     * Single queue for all three steps; both request builders tag their requests tb_usuarios.
     */
    private RequestQueue queue;

    private EditText et_recuperar, et_codigo, et_novasenha, et_novamentesenha;
    private Button bt_recuperar_enviar, bt_recuperar_codigo, bt_recuperar_senha;
    /**
     * Panels for the three steps; showLayout hides all of them and then shows the one for its step
     * number.
     */
    private LinearLayout ll_recuperar_email, ll_recuperar_codigo, ll_recuperar_senha;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recuperar);

        queue = Volley.newRequestQueue(this);

        ll_recuperar_email = findViewById(R.id.ll_recuperar_email);
        ll_recuperar_codigo = findViewById(R.id.ll_recuperar_codigo);
        ll_recuperar_senha = findViewById(R.id.ll_recuperar_senha);

        et_recuperar = findViewById(R.id.et_recuperar);
        et_codigo = findViewById(R.id.et_codigo);
        et_novasenha = findViewById(R.id.et_novasenha);
        et_novamentesenha = findViewById(R.id.et_novamentesenha);

        bt_recuperar_enviar = findViewById(R.id.bt_recuperar_enviar);
        bt_recuperar_codigo = findViewById(R.id.bt_recuperar_codigo);
        bt_recuperar_senha = findViewById(R.id.bt_recuperar_senha);

        progressBar = findViewById(R.id.pg_recuperar);

        // Starts at the e-mail panel.
        showLayout(1);

        bt_recuperar_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new TestConection(RecuperarActivity.this).isConected()) {
                    // isNull marks the field and alerts when it is empty, so an empty e-mail sends
                    // nothing; the empty code argument makes sendCodigo ask for a code rather than
                    // check one.
                    if (!isNull(et_recuperar)) {
                        sendCodigo(et_recuperar.getText().toString(), "");
                    }
                } else {
                    alert(getResources().getString(R.string.no_connection));
                }
            }
        });

        bt_recuperar_codigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code field stops here with an alert, before any request.
                if (!isNull(et_codigo)) {
                    // o servidor confere o código que mandou por e-mail
                    sendCodigo(et_recuperar.getText().toString(), et_codigo.getText().toString());
                }
            }
        });

        bt_recuperar_senha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new TestConection(RecuperarActivity.this).isConected()) {
                    if (!isNull(et_novasenha)) {
                        if (!isNull(et_novamentesenha)) {
                            // The password is sent only when both fields match exactly; the fields
                            // get normal backgrounds right after the request is queued.
                            if (et_novasenha.getText().toString().equals(et_novamentesenha.getText().toString())) {
                                sendSenha(et_recuperar.getText().toString(), et_novasenha.getText().toString());

                                et_novasenha.setBackgroundResource(R.drawable.input_normal);
                                et_novamentesenha.setBackgroundResource(R.drawable.input_normal);

                            } else {
                                // On mismatch both fields are marked and only the confirmation is
                                // cleared, so the user retypes it.
                                et_novasenha.setBackgroundResource(R.drawable.input_erro);
                                et_novamentesenha.setBackgroundResource(R.drawable.input_erro);
                                et_novamentesenha.setText(""); //volta o campo no vazio para digitar novamente
                                alert(getResources().getString(R.string.info_senha));
                            }
                        }
                    }
                } else {
                    alert(getResources().getString(R.string.no_connection));
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar_recuperar);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.recuperar_senha);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    // Envia o e-mail, para o servidor mandar o codigo de confirmacao; com o codigo digitado, o servidor o confere

    private void sendCodigo(final String email, final String codigo) {
        // Disables every input until the response or error handler calls loading(false).
        loading(true);

        Map<String, String> params = new HashMap<String, String>();
        params.put("crud_usuarios", "COD_USUARIOS");
        params.put("email", email);
        // Adding the code key only when it is non-empty is what separates the checking request
        // from the one that asks for a code.
        if (!codigo.equals("")) params.put("codigo", codigo);
        JSONObject json = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                json, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("tb_usuarios");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject object = result.getJSONObject(i);

                        // Each entry's retorno picks the outcome: noexiste names the e-mail in the
                        // alert, erro alerts and closes the screen, invalido clears and marks the
                        // code field, and any other value advances.
                        if (object.getString("retorno").equals("noexiste")) {
                            alert(getResources().getString(R.string.no_exite_conta) + ": \"" + email + "\"");
                        } else if (object.getString("retorno").equals("erro")) {
                            alert(getResources().getString(R.string.no_connection));
                            finish();
                        } else if (object.getString("retorno").equals("invalido")) {
                            et_codigo.setText(""); //limpa o campo
                            et_codigo.setBackgroundResource(R.drawable.input_erro);
                        } else {
                            // An empty code means a code was just requested, so the code panel (2)
                            // is shown; otherwise the code was accepted and the password panel (3)
                            // is shown.
                            showLayout(codigo.equals("") ? 2 : 3);
                        }
                    }
                } catch (JSONException e) {
                    // A reply without the expected array or fields is reported as a connection
                    // problem.
                    e.printStackTrace();
                    alert(getResources().getString(R.string.no_connection));
                }

                // Re-enables inputs after any reply; on the advancing path showLayout has already
                // done so.
                loading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure keeps the current panel and re-enables it.
                loading(false);
                alert(getResources().getString(R.string.no_connection));
            }
        });

        request.setTag("tb_usuarios");
        queue.add(request);
    }


    // Envia a senha definitiva

    private void sendSenha(final String email, final String senha) {
        loading(true);

        Map<String, String> params = new HashMap<String, String>();
        params.put("crud_usuarios", "SNH_USUARIOS");
        params.put("email", email);
        params.put("senha", senha);
        // The code accepted in step two is read from its field again, so that field must still
        // hold it when the password is sent.
        params.put("codigo", et_codigo.getText().toString());
        JSONObject json = new JSONObject(params);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                json, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("tb_usuarios");
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject object = result.getJSONObject(i);

                        // An empty retorno means success: the screen closes and a toast confirms
                        // the change; any other value shows the connection alert.
                        if (object.getString("retorno").equals("")) {
                            finish();
                            Toast.makeText(RecuperarActivity.this.getBaseContext(), getResources().getString(R.string.alterada), Toast.LENGTH_LONG).show();
                        } else {
                            alert(getResources().getString(R.string.no_connection));
                        }
                    }
                } catch (Exception e) {
                    // Any exception while reading the reply is only printed; inputs are still
                    // re-enabled below.
                    e.printStackTrace();
                }

                Log.e("Script", "ecviou:" + email + " e voltou " + response);
                loading(false);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading(false);
                alert(getResources().getString(R.string.no_connection));
            }
        });

        request.setTag("tb_usuarios");
        queue.add(request);
    }

    /**
     * Hides the keyboard and all panels, then shows panel 1, 2 or 3; any other number leaves all
     * hidden. It ends by re-enabling inputs.
     */
    private void showLayout(int i) {
        hideKeyboard(this); //esconde o teclado
        ll_recuperar_email.setVisibility(View.GONE);
        ll_recuperar_codigo.setVisibility(View.GONE);
        ll_recuperar_senha.setVisibility(View.GONE);
        switch (i) {
            case 1:
                ll_recuperar_email.setVisibility(View.VISIBLE);
                break;
            case 2:
                ll_recuperar_codigo.setVisibility(View.VISIBLE);
                break;
            case 3:
                ll_recuperar_senha.setVisibility(View.VISIBLE);
                break;
        }
        loading(false);
    }

    /**
     * true disables every field and button across all panels and dims the buttons; false restores
     * them, so one flag covers the whole screen.
     */
    public void loading(boolean s) {
        if (s) {
            progressBar.setVisibility(View.VISIBLE);
            et_recuperar.setEnabled(false);
            et_codigo.setEnabled(false);
            et_novasenha.setEnabled(false);
            et_novamentesenha.setEnabled(false);
            bt_recuperar_enviar.setEnabled(false);
            bt_recuperar_codigo.setEnabled(false);
            bt_recuperar_senha.setEnabled(false);
            bt_recuperar_enviar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
            bt_recuperar_codigo.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
            bt_recuperar_senha.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
        } else {
            progressBar.setVisibility(View.GONE);
            et_recuperar.setEnabled(true);
            et_codigo.setEnabled(true);
            et_novasenha.setEnabled(true);
            et_novamentesenha.setEnabled(true);
            bt_recuperar_enviar.setEnabled(true);
            bt_recuperar_codigo.setEnabled(true);
            bt_recuperar_senha.setEnabled(true);
            bt_recuperar_enviar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bt_recuperar_codigo.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bt_recuperar_senha.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Returns true when the field is empty, marking it with the error background and alerting;
     * otherwise resets its background. Callers stop on true.
     */
    private boolean isNull(EditText campo) {
        if (campo.getText().toString().equals("")) {
            campo.setBackgroundResource(R.drawable.input_erro);
            alert(getResources().getString(R.string.info_preencher));
            return true;
        } else {
            campo.setBackgroundResource(R.drawable.input_normal);
            return false;
        }
    }

    /**
     * Uses the window token of the activity's content view; does nothing if that view is not
     * found.
     */
    public static void hideKeyboard(Activity activity) {
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Message dialog whose OK button also hides the progress bar.
     */
    public void alert(String mensagem) {
        AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setMessage(mensagem);
        alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alerta.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }
}
