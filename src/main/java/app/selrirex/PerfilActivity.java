/*
 * Lets a signed-in user edit their profile: it fills the form from the "DADOSUSUARIO" preferences,
 * checks the current password with the server when that field loses focus, and saves through a
 * chain of JSON POST requests to one crud-usuarios.php endpoint, each naming its action in
 * "crud_usuarios". Saving starts in enviarDados, which on success rewrites the stored profile and
 * then calls enviarSenha when all three password fields are filled, or enviarImagem otherwise.
 * enviarSenha continues to enviarImagem only on an empty "retorno". enviarImagem uploads the photo
 * picked through EditarImagem, if any, and finishes with RESULT_OK. Every request carries the
 * stored TOKEN and the tag "tb_usuarios", which onDestroy uses to cancel pending ones.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile editing screen. The views are looked up once in onCreate, and the rest of the class
 * reads their text directly instead of keeping copies.
 */
public class PerfilActivity extends AppCompatActivity {
    private CircleImageView pf_foto;
    private EditText pf_nome, pf_sobrenome, pf_phone, pf_nascimento;
    private EditText pf_antiga, pf_senha, pf_novamente;
    private Spinner pf_genero;
    private TextView tv_pf_erro_senha, tv_pf_erro_senha_novamente; //  [?] <- Mensagem de erro caso a senha atual não for similar a EditText #pf_antiga
    private RequestQueue queue;
    private SharedPreferences dadosusuario;
    private LinearLayout ll_editar_perfil;
    private Button salvar_alteracoes;
    /**
     * Photo returned by EditarImagem in onActivityResult. While it stays null, enviarImagem sends
     * no upload and just finishes with a success result.
     */
    private Bitmap bitmap;
    private ProgressBar progressBar;
    private Locale locale = Locale.getDefault();
    // Variaveis para resgastar a data do usuario
    private int dia, mes, ano;
    // I+Nome da variavel: serve para adicionar um 0 a frente do mes ou dia caso for menor que 10
    private String iDia, iMes;
    /**
     * When true, leaving through back or the toolbar's up button also starts MainActivity with
     * FLAG_ACTIVITY_CLEAR_TOP and the ATUALIZAR_PERFIL extra. Nothing in this class sets it to
     * true.
     */
    private boolean atualizar = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_perfil);

        ll_editar_perfil = findViewById(R.id.ll_editar_perfil);
        pf_foto = findViewById(R.id.pf_foto);
        pf_nome = findViewById(R.id.pf_nome);
        pf_nascimento = findViewById(R.id.pf_nascimento);
        pf_sobrenome = findViewById(R.id.pf_sobrenome);
        pf_genero = findViewById(R.id.pf_genero);
        pf_phone = findViewById(R.id.pf_telefone);
        tv_pf_erro_senha = findViewById(R.id.tv_pf_erro_senha);
        tv_pf_erro_senha_novamente = findViewById(R.id.tv_pf_erro_senha_novamente);
        pf_antiga = findViewById(R.id.pf_antiga);
        pf_senha = findViewById(R.id.pf_senha);
        pf_novamente = findViewById(R.id.pf_novamente);
        salvar_alteracoes = findViewById(R.id.salvar_alteracoes);
        progressBar = findViewById(R.id.progress_perfil);
        // One Volley queue for the whole activity. All requests added to it are tagged
        // "tb_usuarios" so onDestroy can cancel them together.
        queue = Volley.newRequestQueue(this);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        // Sets up the spinner and the input masks before infoUsuario runs, so the spinner already
        // has its two entries when setSelection is called and the text watchers are attached when
        // the stored phone and date are written in.
        mask();
        boolean conn = new TestConection(this).isConected();
        // The stored profile is loaded into the form only when a connection is detected. Otherwise
        // the info_connection view is shown and the fields stay empty.
        if (conn) {
            infoUsuario();
        } else {
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        salvar_alteracoes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The connection is checked again on each click. When offline, the click does
                // nothing and shows no message.
                boolean conn = new TestConection(PerfilActivity.this).isConected();
                if (conn) {
                    enviarDados();
                }
            }
        });
        progressBar.setVisibility(View.GONE);
        Toolbar toolbar = findViewById(R.id.toolbar_perfil);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.perfil);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            // Cancelling by tag stops every request still pending from this screen, so Volley
            // delivers none of their responses to listeners that would touch views and dialogs of
            // a destroyed activity.
            queue.cancelAll("tb_usuarios");
        }
    }

    @Override
    public void onBackPressed() {
        // The result set by enviarImagem is returned through finish. This extra Intent is sent
        // only when atualizar is true.
        if (atualizar) {
            Intent dadosintent = new Intent(this, MainActivity.class);
            dadosintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            dadosintent.putExtra("ATUALIZAR_PERFIL", true);
            startActivity(dadosintent);
        }
        super.onBackPressed();
    }

    /**
     * Fills the form from the cached profile. NOME is expected to hold a first and a last name
     * separated by a single space, and NASCIMENTO to be year-month-day separated by dashes.
     */
    private void infoUsuario() {
        pf_nome.setText(dadosusuario.getString("NOME", "").split(" ")[0]);
        pf_sobrenome.setText(dadosusuario.getString("NOME", "").split(" ")[1]);
        // The stored phone carries the country prefix "+55", which is stripped here. enviarDados
        // adds it back before sending.
        pf_phone.setText(dadosusuario.getString("PHONE", "").replaceAll("\\+55", ""));
        Glide.with(this)
                .load(Servidor.url() + "admin/imagens/" + dadosusuario.getString("IMAGEM", ""))
                .placeholder(R.drawable.ic_account_circle_black_120dp)
                .into(pf_foto);
        // The spinner order set in mask() is "Masculino" then "Feminino". Only the exact value "m"
        // selects index 0, and any other value, including an empty one, selects index 1.
        if (dadosusuario.getString("SEXO", "").equals("m")) {
            pf_genero.setSelection(0);
        } else {
            pf_genero.setSelection(1);
        }
        // [?] -> Separa as datas em um array separado atravez do caracter "-"
        String[] dataSplit = dadosusuario.getString("NASCIMENTO", "").split("-");
        //  [0] -> O ano fica na primeira posicao e o dia na ultima
        dia = Integer.parseInt(dataSplit[2]);
        mes = Integer.parseInt(dataSplit[1]);
        ano = Integer.parseInt(dataSplit[0]);
        // Pads day and month to two digits. For example, stored parts year, 3 and 7 give mes 3 and
        // dia 7, and the field shows "07/03/" followed by the year, matching the day/month/year
        // order that isDateValide parses.
        iDia = dia < 10 ? "0" + dia : dia + "";
        iMes = mes < 10 ? "0" + mes : mes + "";
        pf_nascimento.setText(iDia + "/" + iMes + "/" + ano);
        /*
        Resgatar a senha atual do usuario quando a EditText perder o foco [pf_antiga].
         */
        pf_antiga.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {
                if (!b) {
                    verificarSenha();
                }
            }
        });
    }

    /**
     * Asks the server whether the typed current password matches the account identified by TOKEN,
     * using action VSN_USUARIOS. An empty field sends no request. While the request is pending,
     * the inputs are disabled and the progress bar is shown.
     */
    private void verificarSenha() {
        if (!pf_antiga.getText().toString().equals("")) {
            enabledInputs(false);
            Map<String, String> params = new HashMap<>();
            params.put("crud_usuarios", "VSN_USUARIOS");
            params.put("us_senha", pf_antiga.getText().toString());
            params.put("us_token", dadosusuario.getString("TOKEN", ""));
            JSONObject jsonObject = new JSONObject(params);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        JSONArray tb_usuarios = response.getJSONArray("tb_usuarios");
                        for (int i = 0; i < tb_usuarios.length(); i++) {
                            JSONObject item = tb_usuarios.getJSONObject(i);
                            String result = item.getString("result");
                            // A "result" of "false" clears pf_antiga. Because enviarDados calls
                            // enviarSenha only when pf_antiga is non-empty, a rejected password
                            // also keeps the password change out of the next save.
                            if (result.equals("false")) {
                                pf_antiga.setText("");
                                tv_pf_erro_senha.setVisibility(View.VISIBLE);
                                pf_antiga.setBackgroundResource(R.drawable.input_erro);
                                alert(getResources().getString(R.string.no_senha2));
                            } else {
                                tv_pf_erro_senha.setVisibility(View.GONE);
                                pf_antiga.setBackgroundResource(R.drawable.input_normal);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Inputs are re-enabled after both success and a JSON parse failure, and the
                    // error listener does the same, so the form is never left locked by this
                    // request.
                    enabledInputs(true);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    alert(getResources().getString(R.string.no_connection));
                    enabledInputs(true);
                }
            });
            jsonObjectRequest.setTag("tb_usuarios");
            queue.add(jsonObjectRequest);
        }
    }

    /**
     * Validates the form and sends the profile edit (action EDT_USUARIOS). New and repeated
     * passwords must be equal; two empty fields count as equal, so a save without a password
     * change passes this check.
     */
    private void enviarDados() {
        progressBar.setVisibility(View.VISIBLE);
        if (pf_senha.getText().toString().equals(pf_novamente.getText().toString())) {
            pf_senha.setBackgroundResource(R.drawable.input_normal);
            pf_novamente.setBackgroundResource(R.drawable.input_normal);
            tv_pf_erro_senha_novamente.setVisibility(View.GONE);
            // The isNull calls mark each empty field red as a side effect. Evaluation stops at the
            // first failing test, so later fields are not re-marked in that pass.
            if (!isNull(pf_nome) && !isNull(pf_sobrenome) && !isNull(pf_phone) && isDateValide(pf_nascimento)) {
                Map<String, String> params = new HashMap<>();
                params.put("crud_usuarios", "EDT_USUARIOS");
                // Spaces are removed inside each part before joining with one space, so first name
                // "ab cd" and last name "ef" are sent as "abcd ef". This keeps the single-space
                // split in infoUsuario working on the value the server returns.
                params.put("us_nome", pf_nome.getText().toString().replaceAll(" ", "") + " " + pf_sobrenome.getText().toString().replaceAll(" ", ""));
                // Sends the spinner's display text ("Masculino" or "Feminino"), not a code.
                params.put("us_genero", pf_genero.getSelectedItem().toString());
                // Removes spaces and parentheses left by the phone mask and prefixes "+55". Any
                // other mask characters, such as a dash, are sent as typed.
                params.put("us_phone", "+55" + pf_phone.getText().toString().replaceAll(" ", "").replaceAll("\\(", "").replaceAll("\\)", ""));
                params.put("us_nascimento", pf_nascimento.getText().toString());
                params.put("us_token", dadosusuario.getString("TOKEN", ""));
                JSONObject jsonObject = new JSONObject(params);
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                        jsonObject, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray tb_usuarios = response.getJSONArray("tb_usuarios");
                            for (int i = 0; i < tb_usuarios.length(); i++) {
                                JSONObject item = tb_usuarios.getJSONObject(i);
                                // An empty "us_token" in the reply marks a failed edit. On
                                // success, the values echoed by the server, not the typed ones,
                                // are committed to the preferences, so infoUsuario reads the
                                // server's formats next time.
                                if (!item.getString("us_token").equals("")) {
                                    SharedPreferences.Editor editor = PerfilActivity.this.getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
                                    editor.putString("NOME", item.getString("us_nome"));
                                    editor.putString("SEXO", item.getString("us_genero"));
                                    editor.putString("PHONE", item.getString("us_phone"));
                                    editor.putString("NASCIMENTO", item.getString("us_nascimento"));
                                    editor.commit();
                                    // The password change runs only when all three password fields
                                    // are filled. Otherwise the chain skips straight to the photo
                                    // step.
                                    if (!pf_antiga.getText().toString().equals("") && !isNull(pf_senha) && !isNull(pf_novamente)) {
                                        enviarSenha(); // e, com a senha trocada, enviarImagem()
                                    } else {
                                        enviarImagem();
                                    }
                                } else {
                                    alert(getResources().getString(R.string.prob_dados));
                                }
                            }
                            progressBar.setVisibility(View.GONE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            alert(getResources().getString(R.string.prob_dados));
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert(getResources().getString(R.string.no_connection));
                    }
                });
                jsonObjectRequest.setTag("tb_usuarios");
                queue.add(jsonObjectRequest);
            }
        } else {
            pf_senha.setBackgroundResource(R.drawable.input_erro);
            pf_novamente.setBackgroundResource(R.drawable.input_erro);
            tv_pf_erro_senha_novamente.setVisibility(View.VISIBLE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Converte a imagem pra [Bitmap -> Byte -> String] e envia para o Banco.
     */
    private void enviarImagem() {
        progressBar.setVisibility(View.VISIBLE);
        if (bitmap != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
            byte[] imageBytes = baos.toByteArray();
            // Base64.DEFAULT inserts line breaks into the encoded text, so the value sent is
            // multi-line.
            final String imagemBase64 = Base64.encodeToString(imageBytes, Base64.DEFAULT);
            String token = dadosusuario.getString("TOKEN", "");
            Map<String, String> params = new HashMap<>();
            params.put("crud_usuarios", "IMG_USUARIOS");
            params.put("imagem", imagemBase64);
            params.put("token", token);
            JSONObject jsonObject = new JSONObject(params);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                    jsonObject, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    Log.e("Script", "enviarImagem() response" + response);
                    try {
                        JSONArray tb_usuarios = response.getJSONArray("tb_usuarios");
                        for (int i = 0; i < tb_usuarios.length(); i++) {
                            JSONObject jsonObject = tb_usuarios.getJSONObject(i);
                            String retorno = jsonObject.getString("imagem");
                            // A non-empty "imagem" is the stored file name. It is saved as IMAGEM,
                            // which infoUsuario appends to the "admin/imagens/" URL when loading
                            // the photo.
                            if (!retorno.equals("")) {
                                Toast.makeText(getBaseContext(), getResources().getString(R.string.salvo), Toast.LENGTH_LONG).show();
                                Intent dadosintent = new Intent();
                                dadosintent.putExtra("ATUALIZAR_PERFIL", true);
                                // The RESULT_OK result with ATUALIZAR_PERFIL tells the activity
                                // that started this one that the profile changed.
                                setResult(RESULT_OK, dadosintent);
                                finish();
                                SharedPreferences.Editor editor = PerfilActivity.this.getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
                                editor.putString("IMAGEM", retorno);
                                editor.commit();
                            } else {
                                alert(getResources().getString(R.string.prob_imagem));
                            }
                        }
                        Log.e("Script", "enviarImagem() retorno" + tb_usuarios);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("Script", "enviarImagem() error" + e);
                    }
                    progressBar.setVisibility(View.GONE);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    alert(getResources().getString(R.string.no_connection) + error);
                }
            });
            jsonObjectRequest.setTag("tb_usuarios");
            queue.add(jsonObjectRequest);
        } else {
            // With no new photo, the save counts as done once the profile (and password, if sent)
            // succeeded, so the same success result is returned without a request.
            Toast.makeText(getBaseContext(), getResources().getString(R.string.salvo), Toast.LENGTH_LONG).show();
            Intent dadosintent = new Intent();
            dadosintent.putExtra("ATUALIZAR_PERFIL", true);
            setResult(RESULT_OK, dadosintent);
            finish();
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Changes the password with action SNH_USUARIOS, sending the stored LOGIN, the new password,
     * the TOKEN and the current password.
     */
    private void enviarSenha() {
        Map<String, String> params = new HashMap<>();
        params.put("crud_usuarios", "SNH_USUARIOS");
        params.put("login", dadosusuario.getString("LOGIN", ""));
        params.put("senha", pf_senha.getText().toString());
        // o servidor confere a conta pelo token e a senha atual
        params.put("us_token", dadosusuario.getString("TOKEN", ""));
        params.put("us_senha", pf_antiga.getText().toString());
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-usuarios.php",
                jsonObject, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    JSONArray tb_usuarios = response.getJSONArray("tb_usuarios");
                    for (int i = 0; i < tb_usuarios.length(); i++) {
                        JSONObject item = tb_usuarios.getJSONObject(i);
                        String retorno = item.getString("retorno");
                        // A non-empty "retorno" stops the chain before the photo step and shows
                        // the no_connection message. An empty one continues to enviarImagem.
                        if (!retorno.equals("")) {
                            alert(getResources().getString(R.string.no_connection));
                        } else {
                            enviarImagem();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });
        jsonObjectRequest.setTag("tb_usuarios");
        queue.add(jsonObjectRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            if (atualizar) {
                Intent dadosintent = new Intent(this, MainActivity.class);
                dadosintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                dadosintent.putExtra("ATUALIZAR_PERFIL", true);
                startActivity(dadosintent);
            }
            return true;
        }

        return true;
    }

    /**
     * Fills the gender spinner with two fixed entries whose positions (0 male, 1 female)
     * infoUsuario relies on, and attaches the Mask watchers for phone and date.
     */
    private void mask() {
        List<String> sexos = new ArrayList<>();
        sexos.add("Masculino");
        sexos.add("Feminino");
        final ArrayAdapter spinneradapter = new ArrayAdapter(this, android.R.layout.simple_list_item_1, sexos);
        pf_genero.setAdapter(spinneradapter);
        pf_phone.addTextChangedListener(Mask.insert(Mask.CELULAR_MASK, pf_phone));
        pf_nascimento.addTextChangedListener(Mask.insert(Mask.DATA_MASK, pf_nascimento));
    }

    /**
     * Enables or disables every editable input and the photo together, and shows the progress bar
     * exactly while they are disabled.
     */
    private void enabledInputs(boolean ativar) {
        pf_foto.setEnabled(ativar);
        pf_nome.setEnabled(ativar);
        pf_nascimento.setEnabled(ativar);
        pf_sobrenome.setEnabled(ativar);
        pf_genero.setEnabled(ativar);
        pf_phone.setEnabled(ativar);
        pf_antiga.setEnabled(ativar);
        pf_senha.setEnabled(ativar);
        pf_novamente.setEnabled(ativar);
        if (ativar) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true when the field's text is empty and paints it with input_erro, otherwise paints
     * input_normal. Text made only of spaces counts as filled.
     */
    private boolean isNull(EditText entrada) {
        boolean nulo = false;
        if (entrada.getText().toString().equals("")) {
            nulo = true;
            entrada.setBackgroundResource(R.drawable.input_erro);
        } else {
            entrada.setBackgroundResource(R.drawable.input_normal);
        }
        return nulo;
    }

    /**
     * Accepts a day/month/year date only if the year is before the current year and the age
     * reached today is at least 17. It paints the field and shows a toast for each rejection.
     */
    private boolean isDateValide(EditText data) {
        boolean retornoValidacao = false;
        if (!data.getText().toString().equals("")) {
            int anoAtual = Calendar.getInstance().get(Calendar.YEAR);
            // [?] -> Separa as datas em um array separado atravez do caracter "/"
            String[] dataSplit = data.getText().toString().split("/");
            // data incompleta (dia/mes/ano)
            if (dataSplit.length < 3 || dataSplit[2].length() < 4) {
                data.setBackgroundResource(R.drawable.input_erro);
                Toast.makeText(getBaseContext(), "Data Inválida", Toast.LENGTH_LONG).show();
                return false;
            }
            //  [0] -> O dia sempre fica na primeira posicao e assim sucesivamente
            int dia = Integer.parseInt(dataSplit[0]);
            int mes = Integer.parseInt(dataSplit[1]);
            int ano = Integer.parseInt(dataSplit[2]);
            // Only upper bounds are checked: a day up to 31 and a month up to 12 are accepted for
            // any month.
            if (dia < 32 && mes < 13) {
                if (anoAtual > ano) {
                    int idade = anoAtual - ano;
                    Calendar hoje = Calendar.getInstance();
                    // Encodes month and day as MMDD. For example, a birthday with month 8 and day
                    // 15 gives 815, and today being month 6 day 10 gives 610; since 815 > 610 the
                    // birthday has not come yet this year, so an age of 18 by year becomes 17.
                    if (mes * 100 + dia > (hoje.get(Calendar.MONTH) + 1) * 100 + hoje.get(Calendar.DAY_OF_MONTH)) {
                        idade--; // ainda não fez aniversário este ano
                    }
                    // idade > 16 means 17 or older, matching the toast text.
                    if (idade > 16) {
                        retornoValidacao = true;
                        data.setBackgroundResource(R.drawable.input_normal);
                    } else {
                        data.setBackgroundResource(R.drawable.input_erro);
                        Toast.makeText(getBaseContext(), "Apenas maiores de 17 anos", Toast.LENGTH_LONG).show();
                    }
                } else {
                    data.setBackgroundResource(R.drawable.input_erro);
                    Toast.makeText(getBaseContext(), "Data Inválida", Toast.LENGTH_LONG).show();
                }
            } else {
                data.setBackgroundResource(R.drawable.input_erro);
                Toast.makeText(getBaseContext(), "Data Inválida", Toast.LENGTH_LONG).show();
            }
        } else {
            data.setBackgroundResource(R.drawable.input_erro);
            Toast.makeText(getBaseContext(), "Data Inválida", Toast.LENGTH_LONG).show();
        }
        return retornoValidacao;
    }

    /**
     * Opens EditarImagem with request code 8. The chosen photo comes back in onActivityResult and
     * is uploaded only when the user saves.
     */
    public void alterar_foto(View view) {
        startActivityForResult(new Intent(this, EditarImagem.class), 8);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 8 && resultCode == RESULT_OK) {
            // EditarImagem returns the image as a byte array under "ATUALIZAR_FOTO". A null array
            // leaves the previous bitmap and preview unchanged.
            byte[] resultado = data.getByteArrayExtra("ATUALIZAR_FOTO");
            if (resultado != null) {
                // The decoded bitmap is both the preview and the source for the later upload, so
                // choosing again replaces what enviarImagem will send.
                bitmap = BitmapFactory.decodeByteArray(resultado, 0, resultado.length);
                Glide.with(this)
                        .load(bitmap)
                        .placeholder(R.drawable.ic_account_circle_black_120dp)
                        .into(pf_foto);
            }
        }
    }

    public void atualizar(View view) {
        // Recreating reruns onCreate, which tests the connection again and, if online, reloads the
        // form from the preferences.
        recreate();
    }

    /**
     * Abre uma caixa de dialogo com mensagem e um botao de "OK"
     *
     * @param mensagem Mensagem a ser enviada ao usuario
     */
    public void alert(String mensagem) {
        // Each call builds a new dialog, so several failures in one chain can stack several
        // dialogs on screen.
        AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setMessage(mensagem);
        alerta.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alerta.show();
    }
}
