/*
 * Shows one company's profile screen. The company code arrives through the launching intent, and
 * onCreate sends POST requests through one Volley queue for the profile, the opening hours, the
 * product groups and a visit record. Each response listener fills the shared DadosEmpresas or
 * DadosHorarios holder, then reveals and wires the header buttons, so dialogs and click handlers
 * read whatever those holders contain when tapped. Group tabs are built into a ViewPager, while a
 * submitted toolbar search swaps the tabs for a RecyclerView fed page by page from the products
 * endpoint. Following a company is changed on screen first and only then sent to the server.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.selrirex.Adapters.ProdutosListAdapter;
import app.selrirex.Adapters.TabSectionsPagerAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.DadosGrupos;
import app.selrirex.Dados.DadosHorarios;
import app.selrirex.Dados.DadosProdutos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalhesEmpresas extends AppCompatActivity {


    /**
     * Preferences store read throughout this screen; an empty TOKEN is treated as not logged in,
     * and USUARIO supplies the user code sent with requests.
     */
    private SharedPreferences dadosusuario;
    /**
     * One request queue for every call on this screen; requests carry tags so onDestroy and a new
     * search can cancel them by tag.
     */
    private RequestQueue queue;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private GridLayoutManager gridLayoutManager;
    /**
     * Set true when the user starts dragging the product list and cleared when a page is
     * requested, so one drag that reaches the bottom triggers at most one extra request.
     */
    private boolean loadMore;
    /**
     * Accumulates every result page of the current search; the adapter is built on this same list,
     * so adding here and calling notifyDataSetChanged is how new pages reach the screen.
     */
    private List<DadosProdutos> list = new ArrayList<>();
    /**
     * Row offset sent with each product search: 0 for the first page, then the number of items
     * already in the list.
     */
    private int offset = 0;
    /**
     * Null until a search returns at least one product; resetting it to null on a new search makes
     * the next results build a fresh adapter.
     */
    private ProdutosListAdapter produtosListAdapter;

    /**
     * Holds the most recently created dialog from dialog_endereco, dialog_chamada, dialog_horario
     * or dialog_deixar, so handlers that call alerta.cancel() close that latest dialog.
     */
    public AlertDialog alerta;
    private TabSectionsPagerAdapter mSectionsPagerAdapter;
    private Toolbar toolbar;
    private ViewPager mViewPager;
    private TabLayout tabLayout;
    private LinearLayout dtl_em_online;
    private CircleImageView dtl_us_imagem;
    private TextView dtl_qnt_favoritos, dtl_qnt_notas, dtl_em_nome, dtl_em_cidade, tv_empresa_indisponivel;
    private Button dtl_us_favorito, dtl_us_notas;
    private ImageView dtl_em_whatsapp, dtl_em_endereco, dtl_em_site, dtl_em_phone, dtl_em_email;
    private ImageView dtl_em_instagram, dtl_em_facebook, dtl_em_youtube, dtl_em_linkedin, dtl_em_horario;
    /**
     * Whether the current user follows the company; loaded from is_favorito and then flipped
     * locally on follow or unfollow without waiting for the server.
     */
    private boolean isFavorito;
    /**
     * Follower count shown on screen, moved up or down by one on each local follow or unfollow
     * instead of being read again from the server.
     */
    private int qFavoritos = 0;
    /**
     * em_codigo comes from the intent; pesquisa holds the submitted search text and is empty while
     * the tabs are showing.
     */
    private String qNota, em_codigo, pesquisa = "";
    private DadosEmpresas dadosEmpresas;
    private DadosHorarios dadosHorarios;
    /**
     * Request code passed to requestPermissions when asking for CALL_PHONE.
     */
    private final int PERMISSIONS_ACCESS_CALL_PHONE = 1;

    /**
     * Binds every view, reads the company code, then either starts all loading requests or shows
     * the no-connection alert and finishes.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_empresas);
        // Created before any request method runs, since each of them adds to this queue.
        queue = Volley.newRequestQueue(this);

        recyclerView = findViewById(R.id.rv_pesquisa_grupo);
        progressBar = findViewById(R.id.progress_pesquisa_grupo);
        // One column laid out vertically; the scroll listener later reads its item count to
        // compute the next offset.
        gridLayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        mViewPager = findViewById(R.id.vp_tab_empresa);
        tabLayout = findViewById(R.id.tab_empresa);

        dtl_em_online = findViewById(R.id.dtl_em_online);
        dtl_us_imagem = findViewById(R.id.dtl_us_imagem);
        dtl_qnt_favoritos = findViewById(R.id.dtl_qnt_favoritos);
        dtl_qnt_notas = findViewById(R.id.dtl_qnt_nota);
        dtl_us_favorito = findViewById(R.id.dtl_us_favorito);
        dtl_us_notas = findViewById(R.id.dtl_us_notas);

        dtl_em_nome = findViewById(R.id.dtl_em_nome);
        dtl_em_cidade = findViewById(R.id.dtl_em_cidade);
        dtl_em_whatsapp = findViewById(R.id.dtl_em_whatsapp);
        dtl_em_endereco = findViewById(R.id.dtl_em_endereco);
        dtl_em_site = findViewById(R.id.dtl_em_site);
        dtl_em_phone = findViewById(R.id.dtl_em_phone);
        dtl_em_email = findViewById(R.id.dtl_em_email);
        dtl_em_instagram = findViewById(R.id.dtl_em_instagram);
        dtl_em_facebook = findViewById(R.id.dtl_em_facebook);
        dtl_em_youtube = findViewById(R.id.dtl_em_youtube);
        dtl_em_linkedin = findViewById(R.id.dtl_em_linkedin);
        dtl_em_horario = findViewById(R.id.dtl_em_horario);
        tv_empresa_indisponivel = findViewById(R.id.tv_empresa_indisponivel);

        dadosEmpresas = new DadosEmpresas();
        // Both holders are created once here and filled in place by the response listeners;
        // dialogs read them when they are opened.
        dadosHorarios = new DadosHorarios();
        // Keys read on this screen: USUARIO, TOKEN, LATITUDE, LONGITUDE.
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        // recebe o codigo da empresa pela intent
        receptor();

        // With no connection nothing is requested; the alert is shown and the activity is finished
        // straight away.
        if (new TestConection(getBaseContext()).isConected()) {
            // These requests run in parallel on the queue, so their responses can arrive in any
            // order; each listener touches only its own views.
            getEmpresa();
            getHorario();
            getGrupos();
            add_visita(); // registra a visita no servidor
        } else {
            alert(getResources().getString(R.string.no_connection));
            finish();
        }

        // tool bar superior
        toolbar = findViewById(R.id.toolbar_empresa);
        setSupportActionBar(toolbar);

        // Cleared so the toolbar shows no text title; the up arrow enabled below is handled in
        // onOptionsItemSelected.
        toolbar.setTitle("");
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
        // Cancels pending profile, hours and group requests by tag so their listeners do not
        // update the views of a destroyed activity.
        if (queue != null) {
            queue.cancelAll("tb_empresas");
        }

        if (queue != null) {
            queue.cancelAll("tb_horario");
        }

        if (queue != null) {
            queue.cancelAll("tb_grupo");
        }
    }

    /**
     * Copies the em_codigo extra into both the field and dadosEmpresas; without the extra the
     * field stays null and dadosEmpresas keeps its initial code.
     */
    private void receptor() {
        if (getIntent().hasExtra("em_codigo")) {
            em_codigo = getIntent().getStringExtra("em_codigo");
            dadosEmpresas.setCodigo(em_codigo);
        }
    }

    /**
     * Posts action EXB_EMPRESA with the company code and the current user code; the reply carries
     * is_favorito and the counters along with the profile fields.
     */
    private void getEmpresa() {
        Map<String, String> params = new HashMap<>();
        params.put("crud_empresas", "EXB_EMPRESA");
        params.put("em_codigo", dadosEmpresas.getCodigo());
        params.put("us_codigo", dadosusuario.getString("USUARIO", ""));

        JSONObject objeto = new JSONObject(params);
        // Servidor.url() gives the base address; the profile, hours and group requests all post
        // JSON to crud-empresas.php and differ only in the crud_empresas action value.
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-empresas.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // Each element of tb_empresas overwrites the same dadosEmpresas holder
                            // and rewires the views, so with several rows the last one decides
                            // what is shown.
                            JSONArray array = response.getJSONArray("tb_empresas");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                dadosEmpresas.setCodigo(object.getString("em_codigo"));
                                dadosEmpresas.setCnpj(object.getString("em_cnpj"));
                                dadosEmpresas.setIe(object.getString("em_ie"));
                                dadosEmpresas.setRazao(object.getString("em_razao"));
                                dadosEmpresas.setNome(object.getString("em_nome"));
                                dadosEmpresas.setImagem(object.getString("em_imagem"));
                                dadosEmpresas.setBanner(object.getString("em_banner"));
                                dadosEmpresas.setCategoria(object.getString("em_categoria"));
                                dadosEmpresas.setEmail(object.getString("em_email"));
                                dadosEmpresas.setFone(object.getString("em_fone"));
                                dadosEmpresas.setCelular(object.getString("em_celular"));
                                dadosEmpresas.setSite(object.getString("em_site"));
                                dadosEmpresas.setInstagram(object.getString("em_instagram"));
                                dadosEmpresas.setFacebook(object.getString("em_facebook"));
                                dadosEmpresas.setYoutube(object.getString("em_youtube"));
                                dadosEmpresas.setLinkedin(object.getString("em_linkedin"));
                                dadosEmpresas.setCep(object.getString("em_cep"));
                                dadosEmpresas.setPais(object.getString("em_pais"));
                                dadosEmpresas.setEstado(object.getString("em_estado"));
                                dadosEmpresas.setUf(object.getString("em_uf"));
                                dadosEmpresas.setCidade(object.getString("em_cidade"));
                                dadosEmpresas.setBairro(object.getString("em_bairro"));
                                dadosEmpresas.setRua(object.getString("em_rua"));
                                dadosEmpresas.setNumero(object.getString("em_numero"));
                                dadosEmpresas.setLatitude(object.getString("em_latitude"));
                                dadosEmpresas.setLongitude(object.getString("em_longitude"));
                                dadosEmpresas.setStatus(object.getString("em_status"));
                                dadosEmpresas.setIsFavorito(object.getString("is_favorito"));
                                dadosEmpresas.setCountFavoritos(object.getString("count_favorito"));
                                dadosEmpresas.setCountNotas(object.getString("count_notas"));
                                // Only the exact string "1" counts as online.
                                dadosEmpresas.setOnline(object.getString("em_online").equals("1"));

                                // Only the exact string "true" counts as followed; count_favorito
                                // has to parse as an integer and count_notas as a decimal number.
                                isFavorito = dadosEmpresas.getIsFavorito().equals("true");
                                qFavoritos = Integer.parseInt(dadosEmpresas.getCountFavoritos());
                                // At most one decimal digit, with no trailing zero: 4.0 shows as
                                // "4" and 3.67 as "3.7".
                                DecimalFormat df = new DecimalFormat("#.#");
                                qNota = df.format(Double.parseDouble(dadosEmpresas.getCountNotas()));
                                // The counters are written as text; qFavoritos is the number later
                                // incremented and decremented by follow and unfollow.
                                dtl_qnt_favoritos.setText("" + qFavoritos);
                                dtl_qnt_notas.setText("" + qNota);

                                // The image name is resolved under the server's admin/imagens
                                // path; the store icon stays in place while loading and if loading
                                // fails.
                                Glide.with(DetalhesEmpresas.this).load(Servidor.url() + "admin/imagens/" + dadosEmpresas.getImagem()).placeholder(R.drawable.ic8_store).into(dtl_us_imagem);

                                // Paints the follow button from the freshly parsed isFavorito and
                                // attaches its click handler.
                                isFavorito();

                                dtl_us_notas.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Intent in = new Intent(DetalhesEmpresas.this, NotasActivity.class);
                                        in.putExtra("em_codigo", dadosEmpresas.getCodigo());
                                        startActivity(in);
                                    }
                                });

                                // The online badge is only made visible here; nothing on this
                                // screen hides it again.
                                if (dadosEmpresas.getOnline()) {
                                    dtl_em_online.setVisibility(View.VISIBLE);
                                }

                                dtl_em_nome.setText(dadosEmpresas.getNome());
                                dtl_em_cidade.setText(dadosEmpresas.getCidade());

                                // Each contact icon below is shown only when its field is
                                // non-empty and is otherwise set GONE, so a company without a site
                                // gets no site button.
                                if (!dadosEmpresas.getCelular().equals("") && dadosEmpresas.getCelular() != null) {
                                    dtl_em_whatsapp.setVisibility(View.VISIBLE);
                                    dtl_em_whatsapp.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            // Plus signs are removed from the mobile number, for
                                            // example "+123" becomes "123", before it is put into
                                            // the WhatsApp send link.
                                            in.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + dadosEmpresas.getCelular().replace("+", "")));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_whatsapp.setVisibility(View.GONE);
                                }

                                // The address button is always shown, even when the address fields
                                // are empty.
                                dtl_em_endereco.setVisibility(View.VISIBLE);
                                dtl_em_endereco.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        dialog_endereco();
                                    }
                                });

                                if (!dadosEmpresas.getSite().equals("") && dadosEmpresas.getSite() != null) {
                                    dtl_em_site.setVisibility(View.VISIBLE);
                                    dtl_em_site.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            // The site, Facebook, YouTube and LinkedIn values are
                                            // opened exactly as stored, with no prefix added,
                                            // unlike the Instagram handle.
                                            in.setData(Uri.parse(dadosEmpresas.getSite()));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_site.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getFone().equals("") && dadosEmpresas.getFone() != null) {
                                    dtl_em_phone.setVisibility(View.VISIBLE);
                                    dtl_em_phone.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog_chamada();
                                        }
                                    });
                                } else {
                                    dtl_em_phone.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getEmail().equals("") && dadosEmpresas.getEmail() != null) {
                                    dtl_em_email.setVisibility(View.VISIBLE);
                                    dtl_em_email.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_SENDTO);
                                            in.setType("text/plain");
                                            // The mailto: URI addresses the message to the company
                                            // email.
                                            Uri data = Uri.parse("mailto:" + dadosEmpresas.getEmail());
                                            in.setData(data);
                                            in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_email.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getInstagram().equals("") && dadosEmpresas.getInstagram() != null) {
                                    dtl_em_instagram.setVisibility(View.VISIBLE);
                                    dtl_em_instagram.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            in.setData(Uri.parse("https://www.instagram.com/" + dadosEmpresas.getInstagram().substring(1) + "/"));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_instagram.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getFacebook().equals("") && dadosEmpresas.getFacebook() != null) {
                                    dtl_em_facebook.setVisibility(View.VISIBLE);
                                    dtl_em_facebook.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            in.setData(Uri.parse(dadosEmpresas.getFacebook()));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_facebook.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getYoutube().equals("") && dadosEmpresas.getYoutube() != null) {
                                    dtl_em_youtube.setVisibility(View.VISIBLE);
                                    dtl_em_youtube.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            in.setData(Uri.parse(dadosEmpresas.getYoutube()));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_youtube.setVisibility(View.GONE);
                                }

                                if (!dadosEmpresas.getLinkedin().equals("") && dadosEmpresas.getLinkedin() != null) {
                                    dtl_em_linkedin.setVisibility(View.VISIBLE);
                                    dtl_em_linkedin.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            Intent in = new Intent(Intent.ACTION_VIEW);
                                            in.setData(Uri.parse(dadosEmpresas.getLinkedin()));
                                            startActivity(in);
                                        }
                                    });
                                } else {
                                    dtl_em_linkedin.setVisibility(View.GONE);
                                }

                                // Status "0" shows the unavailable notice; like the online badge,
                                // the notice is never hidden again.
                                if (dadosEmpresas.getStatus().equals("0")) {
                                    tv_empresa_indisponivel.setVisibility(View.VISIBLE);
                                }

                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });

        // This tag matches one of those cancelled in onDestroy.
        stringRequest.setTag("tb_empresas");
        queue.add(stringRequest);
    }

    /**
     * Posts LST_HORARIO for the company in em_codigo; each day's text is kept as sent unless it is
     * "00:00-00:00", which becomes the localized closed label.
     */
    private void getHorario() {
        Map<String, String> params = new HashMap<>();
        params.put("crud_empresas", "LST_HORARIO");
        params.put("em_codigo", em_codigo);

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-empresas.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray array = response.getJSONArray("tb_horario");
                            // As with the profile, each row overwrites the single dadosHorarios
                            // holder, so the last row wins.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                dadosHorarios.setHr_codigo(object.getString("hr_codigo"));
                                dadosHorarios.setHr_em_codigo(object.getString("hr_em_codigo"));
                                dadosHorarios.setHr_domingo(object.getString("hr_domingo").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_domingo"));
                                dadosHorarios.setHr_segunda(object.getString("hr_segunda").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_segunda"));
                                dadosHorarios.setHr_terca(object.getString("hr_terca").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_terca"));
                                dadosHorarios.setHr_quarta(object.getString("hr_quarta").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_quarta"));
                                dadosHorarios.setHr_quinta(object.getString("hr_quinta").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_quinta"));
                                dadosHorarios.setHr_sexta(object.getString("hr_sexta").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_sexta"));
                                dadosHorarios.setHr_sabado(object.getString("hr_sabado").equals("00:00-00:00") ? "" + getResources().getText(R.string.fechado) : object.getString("hr_sabado"));
                            }

                            if (dadosHorarios != null) {
                                // The hours button appears only when hr_codigo holds a non-empty
                                // value after parsing; dialog_horario then formats the seven day
                                // fields.
                                if (dadosHorarios.getHr_codigo() != null && !dadosHorarios.getHr_codigo().equals("")) {
                                    dtl_em_horario.setVisibility(View.VISIBLE);
                                    dtl_em_horario.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog_horario();
                                        }
                                    });
                                } else {
                                    dtl_em_horario.setVisibility(View.GONE);
                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });
        stringRequest.setTag("tb_horario");
        queue.add(stringRequest);
    }

    /**
     * Builds the tab pager: an "all" tab is added first, synchronously, and then one tab per group
     * from LST_GRUPOS, in response order.
     */
    private void getGrupos() {

        mSectionsPagerAdapter = new TabSectionsPagerAdapter(getSupportFragmentManager());

        // inserindo item todos
        DadosGrupos grupoTodos = new DadosGrupos();
        // An empty group code marks the "all" tab; GruposFragment receives it together with the
        // company code.
        grupoTodos.setCodigo("");
        grupoTodos.setGr_em_codigo(dadosEmpresas.getCodigo());
        grupoTodos.setNome(getResources().getString(R.string.todos));
        mSectionsPagerAdapter.addFragment(new GruposFragment(grupoTodos), grupoTodos.getNome());

        Map<String, String> params = new HashMap<>();
        params.put("crud_empresas", "LST_GRUPOS");
        params.put("em_codigo", dadosEmpresas.getCodigo());

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-empresas.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray array = response.getJSONArray("tb_grupo");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);

                                DadosGrupos dadosGrupos = new DadosGrupos();
                                dadosGrupos.setCodigo(object.getString("gr_codigo"));
                                dadosGrupos.setGr_em_codigo(object.getString("gr_em_codigo"));
                                dadosGrupos.setNome(object.getString("gr_nome"));
                                mSectionsPagerAdapter.addFragment(new GruposFragment(dadosGrupos), dadosGrupos.getNome());
                            }
                            // Adapter and tabs are attached only after a successful parse, so if
                            // the request fails or the JSON is malformed no tabs appear, not even
                            // the "all" tab.
                            mViewPager.setAdapter(mSectionsPagerAdapter);
                            tabLayout.setupWithViewPager(mViewPager);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });

        stringRequest.setTag("tb_grupo");
        queue.add(stringRequest);
    }

    // pesquisa produtos da empresa pelo texto digitado
    public void pesquisa_grupo() {
        // Shows the spinner, then posts action LST_GRUPOS to the products endpoint with the search
        // text, the company code, an empty group code and the current offset.
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();

        params.put("crud_produtos", "LST_GRUPOS");
        params.put("pesquisa", pesquisa);
        params.put("em_codigo", em_codigo);
        params.put("gr_codigo", "");
        params.put("offset", String.valueOf(offset));

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-produtos.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray array = response.getJSONArray("tb_produtos");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                // captura dados do item da lista
                                DadosProdutos dadosProdutos = new DadosProdutos();
                                dadosProdutos.setCodigo(object.getString("pr_codigo"));
                                dadosProdutos.setImagem(object.getString("pr_imagem"));
                                dadosProdutos.setNome(object.getString("pr_nome"));
                                dadosProdutos.setDetalhes(object.getString("pr_detalhes"));
                                dadosProdutos.setPreco(Double.parseDouble(object.getString("pr_preco")));

                                // Rows are appended and never replaced; a new search clears the
                                // list beforehand in onQueryTextSubmit.
                                list.add(dadosProdutos);
                            }

                            // The no-results view depends on the whole list, so an empty later
                            // page keeps the earlier results and keeps the message hidden.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_pesquisa).setVisibility(View.GONE);
                                // The first non-empty page creates the adapter over list; later
                                // pages only notify it, because it already holds the same list
                                // object.
                                if (produtosListAdapter == null) {
                                    produtosListAdapter = new ProdutosListAdapter(DetalhesEmpresas.this, list);
                                    recyclerView.setAdapter(produtosListAdapter);
                                } else {
                                    produtosListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                findViewById(R.id.info_pesquisa).setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // On success the spinner is hidden here; after a network error it stays
                        // until the user taps OK in alert, which hides it.
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });
        // Tagged tb_produtos so a newly submitted search can cancel a page still in flight.
        stringRequest.setTag("tb_produtos");
        queue.add(stringRequest);
    }

    // evento de scrool
    private void loadMore() {
        // Clearing first stops each submitted search from stacking another listener on the list.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Setting the flag only on a user drag keeps layout changes and programmatic
                // scrolls from fetching pages.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    loadMore = true;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

                if (dy > 0) { // rolagem para baixo
                    // A page is fetched only while scrolling down and only once the list cannot
                    // scroll any further down.
                    if (!recyclerView.canScrollVertically(1)) {
                        if (loadMore) {
                            loadMore = false;
                            // The item count becomes the next offset; with 20 products already
                            // shown, offset 20 is sent.
                            offset = gridLayoutManager.getItemCount();
                            pesquisa_grupo();
                        }
                    }
                }
            }
        });
    }

    /**
     * The same two styles are also applied in the click handler below and in dialog_deixar, so all
     * three places must change together. Without a TOKEN, a tap asks the user to log in instead of
     * changing anything.
     */
    public void isFavorito() {
        if (isFavorito) {
            dtl_us_favorito.setBackground(getResources().getDrawable(R.drawable.effect_default));
            dtl_us_favorito.setTextColor(getResources().getColor(R.color.colorPrimary));
            dtl_us_favorito.setText(getResources().getText(R.string.deixar));
        } else {
            dtl_us_favorito.setBackground(getResources().getDrawable(R.drawable.effect_primary));
            dtl_us_favorito.setTextColor(getResources().getColor(R.color.white));
            dtl_us_favorito.setText(getResources().getText(R.string.seguir));
        }

        dtl_us_favorito.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (dadosusuario.getString("TOKEN", "").equals("")) {
                    alertLogar();
                } else {
                    if (isFavorito) {
                        // Leaving goes through a confirmation dialog, which reverses the changes
                        // made on follow.
                        dialog_deixar();
                    } else {
                        // Count, flag and style change on screen before add_favorita is sent; its
                        // reply is ignored, and on a network error only the alert appears while
                        // the local change stays.
                        qFavoritos++;
                        isFavorito = true;
                        dtl_qnt_favoritos.setText("" + qFavoritos);
                        dtl_us_favorito.setBackground(getResources().getDrawable(R.drawable.effect_default));
                        dtl_us_favorito.setTextColor(getResources().getColor(R.color.colorPrimary));
                        dtl_us_favorito.setText(getResources().getText(R.string.deixar));

                        add_favorita(em_codigo, dadosusuario.getString("USUARIO", ""));
                    }
                }
            }
        });
    }

    /**
     * Records a visit only for a logged-in user (non-empty TOKEN). The response body is ignored,
     * and the "resultado" tag is not among those cancelled in onDestroy.
     */
    public void add_visita() {
        if (!dadosusuario.getString("TOKEN", "").equals("")) {
            Map<String, String> params = new HashMap<>();
            params.put("action", "ADD_VISITA");
            params.put("em_codigo", em_codigo);
            params.put("us_codigo", dadosusuario.getString("USUARIO", ""));

            JSONObject objeto = new JSONObject(params);
            JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", objeto,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // nao faz nada
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    alert(getResources().getString(R.string.no_connection));
                }
            });
            stringRequest.setTag("resultado");
            queue.add(stringRequest);
        }
    }

    /**
     * Sends ADD_FAVORITA with the given company and user codes to the actions endpoint; the reply
     * body is not read, and only a network error surfaces, as the no-connection alert.
     */
    public void add_favorita(String codigo, String usuario) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "ADD_FAVORITA");
        params.put("em_codigo", codigo);
        params.put("us_codigo", usuario);

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // nao faz nada
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });
        stringRequest.setTag("resultado");
        queue.add(stringRequest);
    }

    /**
     * Same request shape as add_favorita but with RMV_FAVORITA; in this class it is called only
     * after the user confirms in dialog_deixar.
     */
    public void rmv_favorita(String codigo, String usuario) {
        Map<String, String> params = new HashMap<>();
        params.put("action", "RMV_FAVORITA");
        params.put("em_codigo", codigo);
        params.put("us_codigo", usuario);

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest stringRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // nao faz nada
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
            }
        });
        stringRequest.setTag("resultado");
        queue.add(stringRequest);
    }

    /**
     * Shows the address built from street, number, district, CEP, city and state; the map button
     * does anything only when a TOKEN is stored.
     */
    private void dialog_endereco() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getText(R.string.endereco));
        builder.setMessage(dadosEmpresas.getRua() + " " + dadosEmpresas.getNumero() + "\n"
                + dadosEmpresas.getBairro() + "  " + dadosEmpresas.getCep()
                + "\n" + dadosEmpresas.getCidade() + "  " + dadosEmpresas.getEstado());
        builder.setPositiveButton(getResources().getString(R.string.acessar_mapa), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Without a TOKEN the positive button just closes the dialog.
                if (!dadosusuario.getString("TOKEN", "").equals("")) {
                    // abrir o map com a rota mostrando a distacia do usuario para a empresa
                    Uri uri = Uri.parse("http://maps.google.com/maps?saddr=" + dadosusuario.getString("LATITUDE", "")
                            + "," + dadosusuario.getString("LONGITUDE", "")
                            + "&daddr=" + dadosEmpresas.getLatitude()
                            + "," + dadosEmpresas.getLongitude());
                    // The route URI runs from the user's stored LATITUDE and LONGITUDE to the
                    // company coordinates; setPackage limits it to the maps app, and when
                    // resolveActivity returns null nothing is started.
                    Intent in = new Intent(Intent.ACTION_VIEW, uri);
                    in.setPackage("com.google.android.apps.maps");

                    if (in.resolveActivity(getPackageManager()) != null) {
                        startActivity(in);
                    }
                }
            }
        });
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Asks for confirmation before dialing the number stored in fone.
     */
    private void dialog_chamada() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getText(R.string.chamar));
        builder.setMessage(getResources().getString(R.string.acessar_chamada));
        builder.setPositiveButton(getResources().getString(R.string.chamar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                // ACTION_CALL needs the CALL_PHONE permission; when it is missing, the permission
                // is requested and no call is made. This class does not override
                // onRequestPermissionsResult, so the user must tap call again after granting.
                if (ActivityCompat.checkSelfPermission(DetalhesEmpresas.this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(DetalhesEmpresas.this, new String[]{Manifest.permission.CALL_PHONE}, PERMISSIONS_ACCESS_CALL_PHONE);
                } else {
                    Intent in = new Intent(Intent.ACTION_CALL);
                    in.setData(Uri.parse("tel:" + dadosEmpresas.getFone()));
                    startActivity(in);
                }
            }
        });
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Lists the days from Sunday to Saturday using dadosHorarios, where getHorario has already
     * replaced "00:00-00:00" days with the closed label.
     */
    private void dialog_horario() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getResources().getText(R.string.horario));
        builder.setMessage("Dom: " + dadosHorarios.getHr_domingo() + "\nSeg: " + dadosHorarios.getHr_segunda()
                + "\nTer: " + dadosHorarios.getHr_terca() + "\nQua: " + dadosHorarios.getHr_quarta()
                + "\nQui: " + dadosHorarios.getHr_quinta() + "\nSex: " + dadosHorarios.getHr_sexta()
                + "\nSab: " + dadosHorarios.getHr_sabado());
        builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                // Cancels through the shared alerta field, which at this point holds the dialog
                // created just below.
                alerta.cancel();
            }
        });
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Confirms before unfollowing; "Sim" reverses the follow: the count drops by one, the flag
     * turns false, the follow style returns and RMV_FAVORITA is sent.
     */
    private void dialog_deixar() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getText(R.string.deseja_deixar) + " \"" + dadosEmpresas.getNome() + "\" ?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                qFavoritos--;
                isFavorito = false;
                dtl_qnt_favoritos.setText("" + qFavoritos);
                dtl_us_favorito.setBackground(getResources().getDrawable(R.drawable.effect_primary));
                dtl_us_favorito.setTextColor(getResources().getColor(R.color.white));
                dtl_us_favorito.setText(getResources().getText(R.string.seguir));

                rmv_favorita(em_codigo, dadosusuario.getString("USUARIO", ""));
                alerta.cancel();
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                alerta.cancel();
            }
        });
        alerta = builder.create();
        alerta.show();
    }

    /**
     * The search view drives product search mode, which hides the tabs and the company header and
     * shows the product list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                mViewPager.setVisibility(View.GONE);
                tabLayout.setVisibility(View.GONE);
                findViewById(R.id.ll_nav_empresa).setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);

                // Resets paging before the new query: pending pages are cancelled, offset goes
                // back to 0 and the adapter is dropped, so the first page of results builds a new
                // one.
                queue.cancelAll("tb_produtos");
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                produtosListAdapter = null;
                recyclerView.removeAllViews();

                pesquisa = query;
                pesquisa_grupo();
                // The scroll listener is registered only once a search has started, so later pages
                // are fetched for the submitted query.
                loadMore();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied box restores the tabs and header and wipes the results; any
                // other text change returns false and waits for a submit.
                if (newText.equals("")) {
                    mViewPager.setVisibility(View.VISIBLE);
                    tabLayout.setVisibility(View.VISIBLE);
                    findViewById(R.id.ll_nav_empresa).setVisibility(View.VISIBLE);
                    recyclerView.setVisibility(View.GONE);
                    findViewById(R.id.info_pesquisa).setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);

                    offset = 0;
                    list.clear();
                    gridLayoutManager.removeAllViews();
                    produtosListAdapter = null;
                    recyclerView.removeAllViews();

                    pesquisa = "";
                    return true;
                } else {
                    return false;
                }
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar up arrow closes this screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    /**
     * Uses a local dialog rather than the alerta field, so it does not replace the dialog other
     * handlers cancel; its OK button also hides the search spinner, which is how the spinner
     * clears after a failed page.
     */
    public void alert(String msg) {
        AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setMessage(msg);
        alerta.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alerta.show();
    }

    /**
     * Shown when a user who is not logged in taps follow; the enter button closes this activity
     * and those below it in the task with finishAffinity, then opens InicioActivity.
     */
    public void alertLogar() {
        AlertDialog alerta = new AlertDialog.Builder(this).create();
        alerta.setMessage(getResources().getString(R.string.no_logar));
        alerta.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.entrar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                finishAffinity();
                startActivity(new Intent(DetalhesEmpresas.this, InicioActivity.class));
            }
        });

        alerta.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();
            }
        });
        alerta.show();
    }
}
