package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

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

/**
 * Launcher and login screen. A user with a TOKEN goes straight on to MainActivity; otherwise the
 * user logs in (LGN_USUARIOS), opens the sign-up or password recovery, or goes on as a guest.
 */
public class InicioActivity extends AppCompatActivity {

    private EditText et_email;
    private EditText et_senha;
    private Button bt_entrar;
    private ProgressBar progressBar;
    private RequestQueue queue;
    private SharedPreferences dadosusuario;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        // usuário já logado
        if (!dadosusuario.getString("TOKEN", "").equals("")) {
            abrirMain();
            return;
        }

        setContentView(R.layout.activity_inicio);
        queue = Volley.newRequestQueue(this);

        et_email = findViewById(R.id.et_inicio_email);
        et_senha = findViewById(R.id.et_inicio_senha);
        bt_entrar = findViewById(R.id.bt_inicio_entrar);
        progressBar = findViewById(R.id.pg_inicio);
        TextView tv_cadastrar = findViewById(R.id.tv_inicio_cadastrar);
        TextView tv_recuperar = findViewById(R.id.tv_inicio_recuperar);
        TextView tv_visitante = findViewById(R.id.tv_inicio_visitante);

        bt_entrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNull(et_email) && !isNull(et_senha)) {
                    if (new TestConection(InicioActivity.this).isConected()) {
                        logar(et_email.getText().toString().trim(), et_senha.getText().toString());
                    } else {
                        alert(getResources().getString(R.string.no_connection));
                    }
                }
            }
        });

        tv_cadastrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InicioActivity.this, CadastroActivity.class));
            }
        });

        tv_recuperar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(InicioActivity.this, RecuperarActivity.class));
            }
        });

        tv_visitante.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                abrirMain();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.cancelAll("tb_usuarios");
        }
    }

    private void logar(String login, String senha) {
        loading(true);
        Map<String, String> params = new HashMap<>();
        params.put("crud_usuarios", "LGN_USUARIOS");
        params.put("login", login);
        params.put("senha", senha);

        JSONObject p = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-usuarios.php",
                p,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        loading(false);
                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_usuarios");
                            JSONObject object = jsonArray.length() > 0 ? jsonArray.getJSONObject(0) : null;
                            if (object == null || object.getString("us_token").equals("")) {
                                et_senha.setText("");
                                et_email.setBackgroundResource(R.drawable.input_erro);
                                et_senha.setBackgroundResource(R.drawable.input_erro);
                                alert(getResources().getString(R.string.tl_login_invalido));
                                return;
                            }
                            String rua = object.getString("en_rua");
                            String numero = object.getString("en_numero");

                            SharedPreferences.Editor editor = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
                            editor.putString("USUARIO", object.getString("us_codigo"));
                            editor.putString("ENDERECO", object.getString("us_en_codigo"));
                            editor.putString("NOME", object.getString("us_nome"));
                            editor.putString("IMAGEM", object.getString("us_imagem"));
                            editor.putString("SEXO", object.getString("us_genero"));
                            editor.putString("PHONE", object.getString("us_phone"));
                            editor.putString("NASCIMENTO", object.getString("us_nascimento"));
                            editor.putString("LOGIN", object.getString("us_login"));
                            editor.putString("LOCAL", rua + " " + numero);
                            editor.putString("LATITUDE", object.getString("en_latitude"));
                            editor.putString("LONGITUDE", object.getString("en_longitude"));
                            editor.putString("TOKEN", object.getString("us_token"));
                            editor.commit();

                            abrirMain();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            alert(getResources().getString(R.string.no_connection));
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading(false);
                AlertDialog alertDialog = new AlertDialog.Builder(InicioActivity.this).create();
                alertDialog.setTitle(getResources().getString(R.string.falha_na_conection));
                alertDialog.setMessage(getResources().getString(R.string.no_connection));
                alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });
        request.setTag("tb_usuarios");
        queue.add(request);
    }

    private void abrirMain() {
        Intent intent = new Intent(InicioActivity.this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private boolean isNull(EditText editText) {
        if (editText.getText().toString().equals("")) {
            editText.setBackgroundResource(R.drawable.input_erro);
            alert(getResources().getString(R.string.info_preencher));
            return true;
        } else {
            editText.setBackgroundResource(R.drawable.input_normal);
            return false;
        }
    }

    private void loading(boolean b) {
        progressBar.setVisibility(b ? View.VISIBLE : View.GONE);
        et_email.setEnabled(!b);
        et_senha.setEnabled(!b);
        bt_entrar.setEnabled(!b);
    }

    public void alert(String info) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(info);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alert.show();
    }
}
