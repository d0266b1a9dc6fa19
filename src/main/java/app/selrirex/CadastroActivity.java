/*
 * Runs a four-step account sign-up: the user enters an e-mail, confirms a code the server checks,
 * picks a password, then fills in personal data that is posted to create the account. Four
 * LinearLayout panels stand for the steps, and showLayout shows one of them at a time. Both server
 * calls POST JSON to the same crud-usuarios endpoint through one Volley queue, with requests
 * tagged "tb_usuarios" so onDestroy can cancel them. Values typed in earlier panels stay in their
 * widgets, and salvar reads the e-mail, code and password from them. On success the returned user
 * record is written to the "DADOSUSUARIO" preferences and the activity finishes.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.selrirex.Codes.Mask;
import app.selrirex.Codes.TestConection;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CadastroActivity extends AppCompatActivity {
    /**
     * Fields of the first three steps, read again by salvar when the account is created.
     */
    private EditText et_email;
    private EditText et_codigo;
    private EditText et_senha1;
    private EditText et_senha2;

    private EditText et_nome;
    private EditText et_sobrenome;
    private Spinner sp_genero;
    private EditText et_phone;
    private EditText et_nascimento;

    /**
     * Step panels; after showLayout, only the one matching its argument (1 to 4) is visible.
     */
    private LinearLayout ll_cadastrar_email;
    private LinearLayout ll_cadastrar_codigo;
    private LinearLayout ll_cadastrar_senha;
    private LinearLayout ll_cadastrar_dados;

    /**
     * One submit button per panel; loading toggles all four together, whichever panel is shown.
     */
    private Button bt_cadastro_enviar;
    private Button bt_cadastro_codigo;
    private Button bt_cadastro_senha;
    private Button bt_salvar_cadastro;

    /**
     * Created in onCreate; every request added to it carries the "tb_usuarios" tag.
     */
    private RequestQueue queue;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cadastro);

        ll_cadastrar_email     = findViewById(R.id.ll_cadastrar_email);
        ll_cadastrar_codigo    = findViewById(R.id.ll_cadastrar_codigo);
        ll_cadastrar_senha     = findViewById(R.id.ll_cadastrar_senha);
        ll_cadastrar_dados     = findViewById(R.id.ll_cadastrar_dados);

        et_email      = findViewById(R.id.et_cadastro_email);
        et_codigo     = findViewById(R.id.et_cadastro_codigo);
        et_senha1     = findViewById(R.id.et_cadastro_senha);
        et_senha2     = findViewById(R.id.et_cadastro_novamentesenha);
        et_nome       = findViewById(R.id.et_cadastro_nome);
        et_sobrenome  = findViewById(R.id.et_cadastro_sobrenome);
        et_phone      = findViewById(R.id.et_cadastro_telefone);
        et_nascimento = findViewById(R.id.et_cadastro_nascimento);
        sp_genero     = findViewById(R.id.sp_cadastro_genero);

        bt_cadastro_enviar = findViewById(R.id.bt_cadastro_enviar);
        bt_cadastro_codigo = findViewById(R.id.bt_cadastro_codigo);
        bt_cadastro_senha = findViewById(R.id.bt_cadastro_senha);
        bt_salvar_cadastro = findViewById(R.id.bt_salvar_cadastro);

        // The queue must exist before any button is clicked, since sendCodigo and salvar add to it
        // without a null check.
        queue = Volley.newRequestQueue(this);
        // progressBar must be assigned before showLayout below, because showLayout ends with
        // loading(false), which touches it.
        progressBar = findViewById(R.id.pg_cadastro);
        mask();
        // Starts on the e-mail panel.
        showLayout(1);

        bt_cadastro_enviar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new TestConection(CadastroActivity.this).isConected()) {
                    if (!isNull(et_email)) {
                        // An empty code asks the server to handle the e-mail on its own;
                        // sendCodigo then leaves the "codigo" parameter out and, on success, moves
                        // to panel 2.
                        sendCodigo(et_email.getText().toString(), "");
                    }
                }else{
                    alert(getResources().getString(R.string.no_connection));
                }
            }
        });
        bt_cadastro_codigo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isNull(et_codigo)) {
                    // o servidor confere o código que mandou por e-mail
                    sendCodigo(et_email.getText().toString(), et_codigo.getText().toString());
                }
            }
        });
        bt_cadastro_senha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new TestConection(CadastroActivity.this).isConected()) {
                    if (!isNull(et_senha1)) {
                        if (!isNull(et_senha2)) {
                            // Passwords are only compared here on the device; no request is sent
                            // at this step, and the password is posted later by salvar.
                            if (et_senha1.getText().toString().equals(et_senha2.getText().toString())) {
                                loading(true);
                                // showLayout calls loading(false), so the loading(true) just above
                                // is undone at once.
                                showLayout(4);
                                et_senha1.setBackgroundResource(R.drawable.input_normal);
                                et_senha2.setBackgroundResource(R.drawable.input_normal);
                            }else{
                                et_senha1.setBackgroundResource(R.drawable.input_erro);
                                et_senha2.setBackgroundResource(R.drawable.input_erro);
                                // On mismatch only the confirmation field is cleared; the first
                                // password stays for the user to retype against.
                                et_senha2.setText("");
                                alert(getResources().getString(R.string.info_senha));
                            }
                        }
                    }
                }else{
                    alert(getResources().getString(R.string.no_connection));
                }
            }
        });
        bt_salvar_cadastro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (new TestConection(CadastroActivity.this).isConected()) {
                    // Checks run in order and stop at the first failing field; isNull and
                    // isDateValide each mark that field and show a message.
                    if (!isNull(et_nome)) {
                        if (!isNull(et_sobrenome)) {
                            if (!isNull(et_phone)) {
                                if (isDateValide(et_nascimento)) {
                                    salvar();
                                }
                            }
                        }
                    }
                }else{
                    alert(getResources().getString(R.string.no_connection));
                    // info_connection is made visible only from this button's offline branch.
                    findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
                }
            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar_cadastro);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.cadastro);
        if(getSupportActionBar() != null) {
            // The up arrow this enables is handled in onOptionsItemSelected.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onResume() {
        Intent i = getIntent();
        // A launching intent with EXIT set to true closes this screen as soon as it resumes.
        boolean sair = i.getBooleanExtra("EXIT", false);
        if(sair){
            finish();
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            // Cancels pending requests with this tag so Volley does not deliver their responses to
            // listeners of a destroyed activity.
            queue.cancelAll("tb_usuarios");
        }
    }

    /**
     * Sends crud_usuarios=CNF_USUARIOS with the login, plus the code when one is given. The reply
     * is read as a "tb_usuarios" array whose objects carry "retorno": "jaexiste" marks the e-mail
     * as taken, "erro" closes the screen, "invalido" marks the code as wrong, and any other value
     * advances the panel. Callers pass "" rather than null for no code.
     */
    private void sendCodigo(final String login, final String codigo) {
        loading(true);

        Map<String, String> params = new HashMap<>();
        params.put("crud_usuarios", "CNF_USUARIOS");
        params.put("login", login);
        if (!codigo.equals("")) params.put("codigo", codigo);

        JSONObject p = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-usuarios.php",
                p,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A reply without this array throws JSONException and ends in the
                            // no_connection alert.
                            JSONArray jsonArray = response.getJSONArray("tb_usuarios");
                            // Each element is handled in turn, so with several elements the last
                            // one decides the final panel; an empty array changes nothing but the
                            // loading state.
                            for(int n= 0; n < jsonArray.length(); n++) {
                                JSONObject object = jsonArray.getJSONObject(n);
                                if(object.getString("retorno").equals("jaexiste")){
                                    et_email.setBackgroundResource(R.drawable.input_erro);
                                    alert(getResources().getString(R.string.ja_exite_conta)+": \""+login+"\"");
                                }else if(object.getString("retorno").equals("erro")){
                                    alert(getResources().getString(R.string.no_connection));
                                    finish();
                                }else if(object.getString("retorno").equals("invalido")){
                                    et_codigo.setBackgroundResource(R.drawable.input_erro);
                                    alert(getResources().getString(R.string.no_codigo));
                                }else{
                                    et_email.setBackgroundResource(R.drawable.input_normal);
                                    showLayout(codigo.equals("") ? 2 : 3);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Log.e("Script", "errinho:"+e);
                            alert(getResources().getString(R.string.no_connection));
                        }
                        // Runs after every path, including the one that called finish, and
                        // re-enables inputs after an error reply as well.
                        loading(false);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                loading(false);
                // Network or HTTP failures land here.
                alert(getResources().getString(R.string.no_connection));
            }
        });
        // Tag matched by cancelAll in onDestroy.
        request.setTag("tb_usuarios");
        queue.add(request);
    }

    private void mask(){
        List<String> lista = new ArrayList<>();
        // The spinner's text is sent as us_genero, so these two strings are the only values salvar
        // can post.
        lista.add("Masculino");
        lista.add("Feminino");
        ArrayAdapter<String> adaptador = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lista);
        sp_genero.setAdapter(adaptador);

        et_phone.addTextChangedListener(Mask.insert(Mask.CELULAR_MASK, et_phone));
        // isDateValide expects the text to be day, month and year separated by "/".
        et_nascimento.addTextChangedListener(Mask.insert(Mask.DATA_MASK, et_nascimento));
    }

    /**
     * Posts crud_usuarios=ADD_USUARIOS with the values from all four panels and the confirmed
     * code. A non-empty "tb_usuarios" reply counts as success: the user record is saved and the
     * screen closes.
     */
    private void salvar(){
        loading(true);
        Map<String, String> params = new HashMap<>();
        //Dados Pessoais
        params.put("crud_usuarios", "ADD_USUARIOS");
        params.put("us_login", et_email.getText().toString());
        params.put("us_senha", et_senha1.getText().toString());
        // Spaces are removed inside each part, which are then joined by a single space; e.g. "Ana
        // Maria" and "Silva" give "AnaMaria Silva".
        params.put("us_nome", et_nome.getText().toString().replaceAll(" ","")+" "+et_sobrenome.getText().toString().replaceAll(" ",""));
        params.put("us_genero", sp_genero.getSelectedItem().toString());
        // Strips spaces and parentheses and prefixes +55 while leaving other characters; e.g.
        // "(11) 91234-5678" becomes "+551191234-5678".
        params.put("us_phone", "+55"+et_phone.getText().toString().replaceAll(" ","").replaceAll("\\(","").replaceAll("\\)",""));
        params.put("us_nascimento", et_nascimento.getText().toString());
        // Sent empty at sign-up; TOKEN is also stored empty below.
        params.put("us_token", "");
        params.put("codigo", et_codigo.getText().toString());

        JSONObject p = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-usuarios.php",
                p,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_usuarios");
                            for(int n= 0; n < jsonArray.length(); n++) {
                                JSONObject object = jsonArray.getJSONObject(n);
                                // Each element overwrites the same keys, so with several elements
                                // the last one is what remains stored.
                                SharedPreferences.Editor editor = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
                                // A missing key in the reply throws JSONException and goes to the
                                // prob_dados alert, possibly after earlier elements were already
                                // written.
                                editor.putString("USUARIO", object.getString("us_codigo"));
                                editor.putString("ENDERECO", object.getString("us_en_codigo"));
                                editor.putString("NOME", object.getString("us_nome"));
                                editor.putString("IMAGEM", object.getString("us_imagem"));
                                editor.putString("SEXO", object.getString("us_genero"));
                                editor.putString("PHONE", object.getString("us_phone"));
                                editor.putString("NASCIMENTO", object.getString("us_nascimento"));
                                editor.putString("TOKEN", "");
                                editor.putString("LOGIN", "");
                                // commit writes synchronously, so the values are on disk before
                                // finish runs below.
                                editor.commit();
                            }
                            // Success is judged only by the array being non-empty; its contents
                            // are not checked further.
                            if (jsonArray.length() > 0) {
                                Toast.makeText(getBaseContext(), "Cadastrado com sucesso", Toast.LENGTH_LONG).show();
                                finish();
                            } else {
                                alert(getResources().getString(R.string.prob_dados));
                                loading(false);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            alert(getResources().getString(R.string.prob_dados));
                            loading(false);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
                loading(false);
            }
        });
        request.setTag("tb_usuarios");
        queue.add(request);
    }

    /**
     * Accepts text of the form day/month/year whose year has at least four characters, with a day
     * below 32, a month below 13, a year before the current one and an age of at least 17. Every
     * failing path marks the field red and shows a toast; only success resets the background.
     */
    private boolean isDateValide(EditText editText){
        if (!editText.getText().toString().equals("")) {
            int anoAtual = Calendar.getInstance().get(Calendar.YEAR);
            String[] data = editText.getText().toString().split("/");
            // data incompleta (dia/mes/ano)
            if (data.length < 3 || data[2].length() < 4) {
                editText.setBackgroundResource(R.drawable.input_erro);
                Toast.makeText(getBaseContext(), "Data Inv\u00e1lida", Toast.LENGTH_LONG).show();
                return false;
            }
            int dia = Integer.parseInt(data[0]);
            int mes = Integer.parseInt(data[1]);
            int ano = Integer.parseInt(data[2]);
            // Only these upper bounds are applied; the day is not compared with the length of the
            // month.
            if (dia < 32 && mes < 13) {
                if (anoAtual > ano) {
                    int idade = anoAtual - ano;
                    Calendar hoje = Calendar.getInstance();
                    // Dates are compared as month*100+day, with Calendar.MONTH being zero-based,
                    // hence the +1. For example, a birth month of 7 and day of 10 give 710; with
                    // today encoded as 305, 710 > 305, so the birthday has not yet come this year.
                    if (mes * 100 + dia > (hoje.get(Calendar.MONTH) + 1) * 100 + hoje.get(Calendar.DAY_OF_MONTH)) {
                        idade--; // ainda não fez aniversário este ano
                    }
                    // With the decrement applied, this requires a full age of 17 or more, matching
                    // the toast text.
                    if (idade > 16) {
                        editText.setBackgroundResource(R.drawable.input_normal);
                        return true;
                    } else {
                        editText.setBackgroundResource(R.drawable.input_erro);
                        Toast.makeText(getBaseContext(), "Apenas maiores de 17 anos", Toast.LENGTH_LONG).show();
                    }
                } else {
                    editText.setBackgroundResource(R.drawable.input_erro);
                    Toast.makeText(getBaseContext(), "Data Inv\u00e1lida", Toast.LENGTH_LONG).show();
                }
            } else {
                editText.setBackgroundResource(R.drawable.input_erro);
                Toast.makeText(getBaseContext(), "Data Inv\u00e1lida", Toast.LENGTH_LONG).show();
            }
        }else{
            editText.setBackgroundResource(R.drawable.input_erro);
            Toast.makeText(getBaseContext(), "Data Inv\u00e1lida", Toast.LENGTH_LONG).show();
        }
            // Reached by every rejecting branch; only the age check returns true.
            return false;
    }

    /**
     * Returns true when the field is empty, after marking it and showing info_preencher. Text made
     * only of spaces counts as filled.
     */
    private boolean isNull(EditText editText){
        if (editText.getText().toString().equals("")) {
            editText.setBackgroundResource(R.drawable.input_erro);
            alert(getResources().getString(R.string.info_preencher));
            return true;
        }else{
            editText.setBackgroundResource(R.drawable.input_normal);
            return false;
        }
    }

    /**
     * recreate runs onCreate again, which rebuilds the screen and shows the e-mail panel.
     */
    public void atualizar(View view) {
        recreate();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            // Clears the whole DADOSUSUARIO file, not only what this screen wrote.
            getApplicationContext().getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit().clear().commit();
        }
        // Returns true for every item, so no other menu handling runs after this one.
        return true;
    }

    /**
     * Hides the keyboard and all four panels, then shows panel n; a value outside 1 to 4 leaves
     * every panel hidden.
     */
    private void showLayout(int n){
        hideKeyboard(CadastroActivity.this);
        ll_cadastrar_email.setVisibility(View.GONE);
        ll_cadastrar_codigo.setVisibility(View.GONE);
        ll_cadastrar_senha.setVisibility(View.GONE);
        ll_cadastrar_dados.setVisibility(View.GONE);

            switch (n){
                case 1: ll_cadastrar_email.setVisibility(View.VISIBLE); break;
                case 2: ll_cadastrar_codigo.setVisibility(View.VISIBLE); break;
                case 3: ll_cadastrar_senha.setVisibility(View.VISIBLE); break;
                case 4: ll_cadastrar_dados.setVisibility(View.VISIBLE); break;
            }
        // Every panel change also ends loading, which re-enables all inputs and buttons.
        loading(false);
    }

    /**
     * true shows the progress bar, disables every input on all four panels and lightens the
     * buttons; false undoes all of it. Every request path must reach loading(false), or the form
     * stays locked.
     */
    public void loading(boolean b){
        if (b){
            progressBar.setVisibility(View.VISIBLE);

            et_email.setEnabled(false);
            et_codigo.setEnabled(false);
            et_senha1.setEnabled(false);
            et_senha2.setEnabled(false);
            et_nome.setEnabled(false);
            et_sobrenome.setEnabled(false);
            et_phone.setEnabled(false);
            et_nascimento.setEnabled(false);
            sp_genero.setEnabled(false);

            bt_cadastro_enviar.setEnabled(false);
            bt_cadastro_codigo.setEnabled(false);
            bt_cadastro_senha.setEnabled(false);
            bt_salvar_cadastro.setEnabled(false);

            bt_cadastro_enviar.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
            bt_cadastro_codigo.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
            bt_cadastro_senha.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
            bt_salvar_cadastro.setBackgroundColor(getResources().getColor(R.color.colorPrimaryClear));
        } else {
            progressBar.setVisibility(View.GONE);

            et_email.setEnabled(true);
            et_codigo.setEnabled(true);
            et_senha1.setEnabled(true);
            et_senha2.setEnabled(true);
            et_nome.setEnabled(true);
            et_sobrenome.setEnabled(true);
            et_phone.setEnabled(true);
            et_nascimento.setEnabled(true);
            sp_genero.setEnabled(true);

            bt_cadastro_enviar.setEnabled(true);
            bt_cadastro_codigo.setEnabled(true);
            bt_cadastro_senha.setEnabled(true);
            bt_salvar_cadastro.setEnabled(true);

            bt_cadastro_enviar.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bt_cadastro_codigo.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bt_cadastro_senha.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
            bt_salvar_cadastro.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    public void alert(String info) {
        AlertDialog alert = new AlertDialog.Builder(this).create();
        alert.setMessage(info);
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Dismissing the dialog hides the progress bar but leaves inputs as they are;
                // re-enabling is left to loading(false).
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alert.show();
    }

    public static void hideKeyboard(Activity activity) {
        // The content view supplies a window token for the input method manager to close the
        // keyboard with; flag 0 applies no extra conditions.
        View view = activity.findViewById(android.R.id.content);
        if (view != null) {
            InputMethodManager imm = ( InputMethodManager ) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

}
