/*
 * Form for adding a delivery address, optionally pre-filled by reverse geocoding coordinates
 * passed in the intent. getEstados downloads the states-and-cities JSON to fill the state spinner.
 * Every state selection calls getCidade, which downloads the same file again and keeps that
 * state's cities. The confirm button checks the text fields, and salvar posts the address with the
 * user code from DADOSUSUARIO. On success it stores the new address code, a "rua numero" label and
 * the coordinates in those preferences, then returns to MainActivity with ATUALIZAR_ENDERECO set.
 * dadosEnderecos gathers geocoded values first and form values at save time, and selectEstado and
 * selectCidade carry the geocoded names into the spinners once the downloads arrive.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.selrirex.Codes.Mask;
import app.selrirex.Dados.DadosEnderecos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NovoEnderecoActivity extends AppCompatActivity {

    /**============================= IMPORTAR OBJETOS ===============================**/
    private EditText et_rua;
    private EditText et_numero;
    private EditText et_complemento;
    private EditText et_referencia;
    private EditText et_bairro;
    private EditText et_cep;
    private Spinner et_cidade;
    private Spinner et_estado;
    private Button bt_confirmar_endereco;
    private ProgressBar progressBar;

    /**================================= OBJETOS ==================================**/
    private RequestQueue queue;
    private SharedPreferences dadosusuario;
    /**
     * Holds uf, latitude and longitude from getAddress until salvar fills in the remaining fields
     * and sends them.
     */
    private DadosEnderecos dadosEnderecos;

    /**=============================== VARIÁVEIS ==================================**/
    private LatLng latLng;
    /**
     * Geocoded state and city names, or empty strings when the geocoder has none; used only to
     * preselect spinner entries after their lists download.
     */
    private String selectEstado;
    private String selectCidade;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novo_endereco);

        // This file supplies the user code and receives the saved address after a successful post.
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        dadosEnderecos = new DadosEnderecos();

        queue = Volley.newRequestQueue(this);
        et_rua = findViewById(R.id.et_rua);
        et_numero = findViewById(R.id.et_numero);
        et_complemento = findViewById(R.id.et_complemento);
        et_referencia = findViewById(R.id.et_referencia);
        et_bairro = findViewById(R.id.et_bairro);
        et_cep = findViewById(R.id.et_cep);
        et_cidade = findViewById(R.id.et_cidade);
        et_estado = findViewById(R.id.et_estado);
        bt_confirmar_endereco = findViewById(R.id.bt_confirmar_endereco);
        progressBar = findViewById(R.id.pg_novo_endereco);

        // Mask.insert returns a text watcher that applies CEP_MASK to et_cep while the user types,
        // including the text set by getAddress.
        et_cep.addTextChangedListener(Mask.insert(Mask.CEP_MASK, et_cep));
        // Volley delivers responses on the main thread after onCreate returns, so the synchronous
        // getAddress below always finishes before this response is handled and selectEstado is
        // read.
        getEstados();

        if (getIntent().hasExtra("latitude") && getIntent().hasExtra("longitude")){
            // Both extras are checked first, so the 0 defaults are never used.
            latLng = new LatLng(getIntent().getDoubleExtra("latitude", 0), getIntent().getDoubleExtra("longitude", 0));
            getAddress(latLng);
        }

        // TOOLBAR
        Toolbar toolbar = findViewById(R.id.toolbar_novo_endereco);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() !=null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        et_estado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long id) {
                // The spinner passes the displayed state name, and getCidade uses that name to
                // pick the matching cities.
                getCidade((et_estado.getItemAtPosition(position).toString()));
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) { }
        });

        bt_confirmar_endereco.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks stop at the first empty field, so only that field is tinted red and
                // only one toast appears. Complemento and referencia are required like the others.
                if (isPreenchido(et_rua)){
                    if (isPreenchido(et_numero)){
                        if (isPreenchido(et_complemento)){
                            if (isPreenchido(et_referencia)){
                                if (isPreenchido(et_bairro)){
                                    if (isPreenchido(et_cep)){
                                        salvar();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });
    }
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (queue != null)
        {
            // Only the save request carries this tag; the state and city downloads are untagged
            // and are not cancelled here.
            queue.cancelAll("tb_enderecos");
        }
    }

    // GET ADDRESS
    private void getAddress(LatLng latLng){
        try{
            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
            // getFromLocation is synchronous, so onCreate waits for the lookup; at most one result
            // is requested.
            List<Address> addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude,1);
            // no address found for the position: the form opens empty
            if (addresses == null || addresses.isEmpty()) return;

            // Null address parts become empty strings, which leaves the matching fields blank for
            // the user to fill.
            et_rua.setText(addresses.get(0).getThoroughfare() == null ? "":addresses.get(0).getThoroughfare());
            et_numero.setText(addresses.get(0).getSubThoroughfare() == null ? "":addresses.get(0).getSubThoroughfare());
            et_bairro.setText(addresses.get(0).getSubLocality() == null ? "":addresses.get(0).getSubLocality());
            et_cep.setText(addresses.get(0).getPostalCode() == null ? "":addresses.get(0).getPostalCode());

            selectEstado =  addresses.get(0).getAdminArea() == null ? "":addresses.get(0).getAdminArea();
            selectCidade = addresses.get(0).getLocality() == null ? "":addresses.get(0).getLocality();

            // The UF value sent on save comes only from this line; the form has no field for it.
            dadosEnderecos.setUf(addresses.get(0).getSubAdminArea());
            // Coordinates are kept as strings by concatenation, for example -23.5 becomes "-23.5",
            // and are later sent and stored in that form.
            dadosEnderecos.setLatitude(latLng.latitude + "");
            dadosEnderecos.setLongitude(latLng.longitude + "");
        }catch (IOException ex){
            // On a geocoder I/O failure, the fields set before the failure keep their text and the
            // rest stay empty.
            ex.printStackTrace();
        }
    }

    // SALVAR
    public void salvar(){
        // The state and city lists may not have arrived yet, or may have failed to download.
        if (et_estado.getSelectedItem() == null || et_cidade.getSelectedItem() == null) {
            Toast.makeText(getBaseContext(), "Preencha todos os campos", Toast.LENGTH_LONG).show();
            return;
        }
        // The country is fixed to "Brasil", and latitude, longitude and uf keep whatever
        // getAddress set.
        dadosEnderecos.setCep(et_cep.getText().toString());
        dadosEnderecos.setPais("Brasil");
        dadosEnderecos.setEstado(et_estado.getSelectedItem().toString());
        dadosEnderecos.setUf(dadosEnderecos.getUf());
        dadosEnderecos.setCidade(et_cidade.getSelectedItem().toString());
        dadosEnderecos.setBairro(et_bairro.getText().toString());
        dadosEnderecos.setRua(et_rua.getText().toString());
        dadosEnderecos.setNumero(et_numero.getText().toString());
        dadosEnderecos.setComplemento(et_complemento.getText().toString());
        dadosEnderecos.setReferencia(et_referencia.getText().toString());
        dadosEnderecos.setLatitude(dadosEnderecos.getLatitude());
        dadosEnderecos.setLongitude(dadosEnderecos.getLongitude());

        // When offline, only a toast is shown, the progress bar stays hidden and nothing is sent.
        if (isConected()) {
            progressBar.setVisibility(View.VISIBLE);
            Map<String, String> params = new HashMap<>();
            params.put("crud_enderecos", "ADD_ENDERECOS");
            // The user code comes from the USUARIO preference, or an empty string if it was never
            // saved.
            params.put("en_us_codigo", dadosusuario.getString("USUARIO", ""));
            params.put("en_cep", dadosEnderecos.getCep());
            params.put("en_pais", dadosEnderecos.getPais());
            params.put("en_estado", dadosEnderecos.getEstado());
            params.put("en_uf", dadosEnderecos.getUf());
            params.put("en_cidade", dadosEnderecos.getCidade());
            params.put("en_bairro", dadosEnderecos.getBairro());
            params.put("en_rua", dadosEnderecos.getRua());
            params.put("en_numero", dadosEnderecos.getNumero());
            params.put("en_complemento", dadosEnderecos.getComplemento());
            params.put("en_referencia", dadosEnderecos.getReferencia());
            params.put("en_latitude", dadosEnderecos.getLatitude());
            params.put("en_longitude", dadosEnderecos.getLongitude());
            JSONObject parameters = new JSONObject(params);
            JsonObjectRequest dataRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-enderecos.php", parameters,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                // Each entry's en_codigo overwrites the previous one, so the last
                                // entry wins. No entry or an empty code only shows a toast; the
                                // form stays open.
                                JSONArray jsonArray = response.getJSONArray("tb_enderecos");
                                for (int i=0; i < jsonArray.length(); i++)
                                {
                                    JSONObject endereco = jsonArray.getJSONObject(i);
                                    dadosEnderecos.setCodigo(endereco.getString("en_codigo"));
                                }
                                progressBar.setVisibility(View.GONE);
                                if (dadosEnderecos.getCodigo() == null || dadosEnderecos.getCodigo().equals("")) {
                                    Toast.makeText(getBaseContext(), "Ocorreu uma Falha, tente novamente", Toast.LENGTH_LONG).show();
                                    return;
                                }

                                Intent intent = new Intent(NovoEnderecoActivity.this, MainActivity.class);
                                // CLEAR_TOP removes any activities above an existing MainActivity
                                // in the task, so the user returns to that screen rather than a
                                // new copy on top.
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("ATUALIZAR_ENDERECO", true);

                                SharedPreferences.Editor editor = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
                                editor.putString("ENDERECO", dadosEnderecos.getCodigo());
                                editor.putString("LOCAL", dadosEnderecos.getRua() + " " + dadosEnderecos.getNumero());
                                editor.putString("LATITUDE", dadosEnderecos.getLatitude());
                                editor.putString("LONGITUDE", dadosEnderecos.getLongitude());
                                // commit writes synchronously, so MainActivity sees the new
                                // ENDERECO, LOCAL, LATITUDE and LONGITUDE values when it starts.
                                editor.commit();

                                finish();
                                startActivity(intent);

                            } catch (JSONException e) {
                                e.printStackTrace();
                                progressBar.setVisibility(View.GONE);
                                Toast.makeText(getBaseContext(), "Ocorreu uma Falha, tente novamente", Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // The progress bar stays visible behind the dialog until the user
                            // presses OK or cancels it.
                            AlertDialog alertDialog = new AlertDialog.Builder(NovoEnderecoActivity.this).create();
                            alertDialog.setTitle(getResources().getString(R.string.falha_na_conection));
                            alertDialog.setMessage(getResources().getString(R.string.no_connection));
                            alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            progressBar.setVisibility(View.GONE);
                                            dialog.dismiss();
                                        }
                                    });
                            alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialog) {
                                    progressBar.setVisibility(View.GONE);
                                }
                            });
                            alertDialog.show();
                        }
                    });
            dataRequest.setTag("tb_enderecos");
            queue.add(dataRequest);
        }else{
            Toast.makeText(getBaseContext(), "Falha: " + getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
        }
    }

    // GET ESTADOS
    public void getEstados(){

        final List<String> estado = new ArrayList<>();

        // The file is a JSON array whose objects have a "nome" state name and a "cidades" array of
        // city name strings.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Servidor.url() + "json/estados_cidades.json", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i=0; i < response.length(); i++)
                            {
                                JSONObject estados = response.getJSONObject(i);
                                estado.add(estados.getString("nome"));
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(NovoEnderecoActivity.this,
                                    android.R.layout.simple_list_item_1, estado);
                            et_estado.setAdapter(adapter);

                            // The geocoded state is matched by exact text against the downloaded
                            // names.
                            if (!selectEstado.equals("")){
                                et_estado.setSelection(adapter.getPosition(selectEstado));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the state spinner stays without an adapter, so salvar refuses
                        // to send.
                        Log.e("Script", "ERRO:" + error);
                    }
                });
        queue.add(jsonArrayRequest);
    }
    // GET CIDADE
    public void getCidade(final String uf){

        // A new list for each call, so cities from an earlier state selection never mix with the
        // current one.
        final List<String> cidade = new ArrayList<>();

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(Request.Method.GET, Servidor.url() + "json/estados_cidades.json", null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i=0; i < response.length(); i++)
                            {
                                JSONObject uf_cidade = response.getJSONObject(i);
                                // Only entries whose nome equals the given name contribute cities;
                                // with no match the city spinner gets an empty list.
                                if (uf.equals(uf_cidade.getString("nome"))){
                                    JSONArray jsonCidade = uf_cidade.getJSONArray("cidades");
                                    for (int i2=0; i2 < jsonCidade.length(); i2++){
                                        String nome_cidade = jsonCidade.getString(i2);
                                        cidade.add(nome_cidade);
                                    }
                                }
                            }
                            ArrayAdapter<String> adapter = new ArrayAdapter<>(NovoEnderecoActivity.this,
                                    android.R.layout.simple_list_item_1, cidade);
                            et_cidade.setAdapter(adapter);

                            if (!selectCidade.equals("")){
                                // The geocoded city is matched by exact text within the chosen
                                // state's cities.
                                et_cidade.setSelection(adapter.getPosition(selectCidade));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e("Script", "ERRO:" + error);
                    }
                });
        // Sent on every state change, so each selection downloads the whole file again.
        queue.add(jsonArrayRequest);
    }

    // INTERNET
    private boolean isConected() {
        // Only a connected Wi-Fi or mobile network counts; any other transport leaves this false.
        boolean connected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            connectivityManager.getActiveNetworkInfo();
            // A device without Wi-Fi or mobile radio has no info for that type.
            if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected()) {
                connected = true;
            } else if (connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnected()) {
                connected = true;
            }
        }
        return connected;
    }

    // VALIDAR TEXT
    private boolean isPreenchido(EditText editText){
        // The field's own background drawable is tinted in place, red_light when empty and
        // input_background otherwise, so a corrected field loses the red on the next check.
        Drawable drawableBackground = editText.getBackground();
        String texto = editText.getText().toString();
        // Only the exact empty string fails; text of spaces counts as filled.
        if (texto.equals("")){
            drawableBackground.setColorFilter(getResources().getColor(R.color.red_light), PorterDuff.Mode.SRC_ATOP);
            editText.setBackground(drawableBackground);
            Toast.makeText(getBaseContext(), "Preencha todos os campos", Toast.LENGTH_LONG).show();
            return false;
        }else{
            drawableBackground.setColorFilter(getResources().getColor(R.color.input_background), PorterDuff.Mode.SRC_ATOP);
            editText.setBackground(drawableBackground);
            return true;
        }
    }

    // VOLTAR
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes the form without saving, and true is returned for every item.
        if (item.getItemId() == android.R.id.home){
            finish();
        }
        return true;
    }
}
