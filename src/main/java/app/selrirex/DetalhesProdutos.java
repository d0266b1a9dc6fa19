/*
 * Shows one product's detail screen. On creation it reads a product code from the launching intent
 * and, if a connection is available, sends four independent Volley POSTs: the product (with its
 * company and like state), its purchase options, its images and its comments. Each request fills
 * its own views from its own response. The product response installs the cart button, the like
 * toggle, the comments link and the company button, so those controls only work after it arrives.
 * Adding to the cart goes through an options dialog that keeps quantity, surcharge, colour and
 * option name in fields; salvar then sends them as an order item, and a follow-up dialog offers
 * the cart or closing. Every request is tagged so onDestroy can cancel the pending ones.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import app.selrirex.Adapters.ComentariosAdapter;
import app.selrirex.Adapters.ImagemAdapter;
import app.selrirex.Adapters.OpcoesAdapter;
import app.selrirex.Codes.Tempo;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosComentarios;
import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.DadosImagens;
import app.selrirex.Dados.DadosOpcoes;
import app.selrirex.Dados.DadosProdutos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DetalhesProdutos extends AppCompatActivity {

    /**
     * Product code received through the "pr_codigo" intent extra; it stays null if the extra is
     * absent, and it is copied into dadosProdutos before any request is built.
     */
    private String pr_codigo;

    /**
     * One Volley queue for every request of this screen; onDestroy cancels its pending requests by
     * tag.
     */
    private RequestQueue queue;

    private ImageView btn_curtir;

    private ViewPager viewPager;
    private CircleIndicator indicator;
    /**
     * Image entries for the ViewPager, replaced by a new list on each exb_imagens call.
     */
    private List<DadosImagens> mList;

    private ProgressBar progressBar;
    private LinearLayout bt_add_carrinho;
    private TextView tv_nome;
    private TextView tv_preco;
    private TextView tv_detalhes;
    private TextView tv_indisponivel;
    private FloatingActionButton floatingActionButton;

    /**
     * "DADOSUSUARIO" preferences: "USUARIO" holds the user code sent to the server, and an empty
     * "TOKEN" is treated as not logged in, which routes the cart and like actions to alertLogar.
     */
    private SharedPreferences dadosusuario;

    /**
     * Filled from the EXB_PRODUTO response; its code is also the key for the options, images and
     * comments requests.
     */
    private DadosProdutos dadosProdutos;
    private DadosEmpresas dadosEmpresa;
    private DadosOpcoes dadosOpcoes;
    /**
     * Purchase options for the spinner in dialog_opcoes; an empty list hides the spinner and
     * leaves the surcharge at 0. dadosOpcoes is only the row currently being built while parsing.
     */
    private List<DadosOpcoes> oList;

    /**
     * Local like state mirrored by the heart icon; it is flipped on tap before the server answers
     * and set back by the error listener of add_curtida or rmv_curtida.
     */
    private boolean isCurtido;

    /**
     * limite is the stock ceiling for the quantity, copied from the product quantity each time
     * dialog_opcoes opens. quantidade is the chosen number of units; it starts at 1 and is kept
     * across openings of the dialog within the same activity instance.
     */
    private int limite = 0;
    private int quantidade = 1;
    /**
     * acrescimo is the per-unit surcharge of the chosen option and total is the base unit price.
     * The shown total is quantidade * (total + acrescimo), e.g. 3 * (10.00 + 2.50) = 37.50.
     */
    private double acrescimo = 0;
    private double total = 0;
    /**
     * Colour and name of the selected option, sent with the order item; they stay empty until the
     * spinner reports a selection.
     */
    private String cor = "";
    private String nome_opcoes = "";

    private String iDia, iMes, iMin, iHora;
    private int dia, mes, ano, min, hora;
    private Locale locale = Locale.getDefault();

    /**
     * Holds the dialog most recently created by dialog_opcoes or dialog_continuar; the button
     * handlers close whichever one it currently points to.
     */
    private AlertDialog alerta;

    private CardView cv_comentarios;
    private RecyclerView rv_dp_comentarios;
    private GridLayoutManager gridLayoutManager;
    /**
     * Accumulates comments across listar_comentarios calls and is shared with the adapter, so it
     * must be cleared before a reload or rows would be appended twice.
     */
    private List<DadosComentarios> list_comentarios = new ArrayList<>();
    private ComentariosAdapter comentariosAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_produtos);
        // Created before any request method runs, because each of them adds to this queue.
        queue = Volley.newRequestQueue(this);

        floatingActionButton = findViewById(R.id.floating_abrir_Empresa);

        btn_curtir = findViewById(R.id.btn_curtir);

        cv_comentarios = findViewById(R.id.cv_comentarios);

        bt_add_carrinho = findViewById(R.id.bt_add_carrinho);

        tv_nome = findViewById(R.id.tv_nome);
        tv_preco = findViewById(R.id.tv_preco);
        tv_detalhes = findViewById(R.id.tv_detalhes);

        tv_indisponivel = findViewById(R.id.tv_indisponivel);

        progressBar = findViewById(R.id.progress_dp_comentarios);

        rv_dp_comentarios = findViewById(R.id.rv_dp_comentarios);
        // A one-column vertical grid, so the comments appear as a single list.
        gridLayoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        rv_dp_comentarios.setLayoutManager(gridLayoutManager);

        dadosProdutos = new DadosProdutos();
        dadosEmpresa = new DadosEmpresas();

        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        // Must run before setCodigo below, which copies pr_codigo into the product object that
        // every request reads.
        receptor();

        TestConection conection = new TestConection(getBaseContext());
        // The four requests are independent and their responses can arrive in any order; each one
        // fills only its own views.
        if (conection.isConected()) {
            dadosProdutos.setCodigo(pr_codigo);
            exb_produto();
            lst_opcoes();
            exb_imagens();
            listar_comentarios();
        } else {
            // The alert is shown and then finish() is called right away, closing the screen.
            alert(getResources().getString(R.string.no_connection));
            finish();
        }

        // The title is cleared so only the up arrow shows; up navigation is handled in
        // onOptionsItemSelected.
        Toolbar toolbar = findViewById(R.id.toolbar_produtos);
        setSupportActionBar(toolbar);
        toolbar.setTitle("");
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling by tag stops delivery of responses that are still pending, so their listeners
        // do not run against a destroyed activity. The tag "resultado" covers the order request
        // and both like requests.
        if (queue != null) {
            queue.cancelAll("tb_comentarios");
        }
        if (queue != null) {
            queue.cancelAll("tb_produtos");
        }
        if (queue != null) {
            queue.cancelAll("tb_opcoes");
        }
        if (queue != null) {
            queue.cancelAll("tb_imagens");
        }
        if (queue != null) {
            queue.cancelAll("resultado");
        }
    }

    private void receptor() {
        // The hasExtra guard leaves pr_codigo null instead of reading a missing extra.
        if (getIntent().hasExtra("pr_codigo")) {
            pr_codigo = getIntent().getStringExtra("pr_codigo");
        }
    }

    //Listar Comentários
    public void listar_comentarios() {
        // The progress bar stays up until the response is parsed; info_comentarios is the
        // empty-list notice, hidden while loading.
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.info_comentarios).setVisibility(View.GONE);

        Map<String, String> data = new HashMap<>();
        data.put("crud_comentarios", "LST_COMENTARIOS");
        data.put("pr_codigo", dadosProdutos.getCodigo());
        // Only the first page (offset 0) is requested; no later pages are fetched here.
        data.put("offset", "0");

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-comentarios.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            // A missing "tb_comentarios" array throws, the catch below handles it,
                            // the list is left as it was, and the progress bar is still hidden.
                            JSONArray jsonArray = response.getJSONArray("tb_comentarios");

                            for (int i = 0; i < jsonArray.length(); i++) {

                                JSONObject jo = jsonArray.getJSONObject(i);
                                DadosComentarios dadosComentarios = new DadosComentarios();
                                dadosComentarios.setCodigo(jo.getString("cm_codigo"));
                                dadosComentarios.setPr_codigo(jo.getString("cm_pr_codigo"));
                                dadosComentarios.setEm_codigo(jo.getString("cm_em_codigo"));
                                dadosComentarios.setComentario(jo.getString("cm_comentario"));
                                dadosComentarios.setDatatime(new Tempo().formatar_tempo(jo.getString("cm_datetime")));
                                // Each of the three author fields independently falls back to the
                                // company when the user field is empty. For example, an empty
                                // cm_us_codigo with cm_em_codigo "7" gives author code "7".
                                dadosComentarios.setAutor_codigo(jo.getString("cm_us_codigo").equals("") ? jo.getString("cm_em_codigo") : jo.getString("cm_us_codigo"));
                                dadosComentarios.setAutor_nome(jo.getString("us_nome").equals("") ? jo.getString("em_nome") : jo.getString("us_nome"));
                                dadosComentarios.setAutor_imagem(jo.getString("us_imagem").equals("") ? jo.getString("em_imagem") : jo.getString("us_imagem"));
                                // is_me is set to false for every row loaded here, whatever the
                                // author.
                                dadosComentarios.setIs_me(false);
                                list_comentarios.add(dadosComentarios);

                            }

                            if(!list_comentarios.isEmpty()){
                                // A null adapter means a first load or a reset from
                                // onActivityResult, so a new adapter is bound; otherwise the
                                // shared list was appended in place and a refresh is enough.
                                if (comentariosAdapter == null) {
                                    comentariosAdapter = new ComentariosAdapter(DetalhesProdutos.this, list_comentarios);
                                    rv_dp_comentarios.setAdapter(comentariosAdapter);
                                } else {
                                    comentariosAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // An empty result shows the no-comments notice instead of the
                                // list.
                                findViewById(R.id.info_comentarios).setVisibility(View.VISIBLE);
                            }

                        } catch (Exception e) {
                            // Catches any Exception, including failures inside formatar_tempo, so
                            // one bad row ends parsing without crashing; rows added before it
                            // remain in the list.
                            e.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // The progress bar is left visible here; pressing OK in alert hides it.
                        alert(getResources().getString(R.string.no_connection));
                    }
                });

        jsonOR.setTag("tb_comentarios");
        queue.add(jsonOR);
    }

    //Exbir produto
    private void exb_produto() {

        Map<String, String> data = new HashMap<>();
        data.put("crud_produtos", "EXB_PRODUTO");
        // The user code lets the server report is_curtido for this user; an empty string is sent
        // when nobody is logged in.
        data.put("pr_codigo", dadosProdutos.getCodigo());
        data.put("us_codigo", dadosusuario.getString("USUARIO", ""));

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-produtos.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_produtos");

                            // Each row overwrites the same dadosProdutos and dadosEmpresa, so with
                            // several rows the last one wins; with no rows, no views are filled
                            // and no listeners are set.
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                dadosProdutos.setCodigo(jsonObject.getString("pr_codigo"));
                                dadosProdutos.setEm_codigo(jsonObject.getString("pr_em_codigo"));
                                dadosProdutos.setCodigo_interno(jsonObject.getString("pr_codigo_interno"));
                                dadosProdutos.setGr_codigo(jsonObject.getString("pr_gr_codigo"));
                                dadosProdutos.setCt_codigo(jsonObject.getString("pr_ct_codigo"));
                                dadosProdutos.setIsproduto(jsonObject.getString("pr_isproduto"));
                                dadosProdutos.setNome(jsonObject.getString("pr_nome"));
                                dadosProdutos.setDetalhes(jsonObject.getString("pr_detalhes"));
                                // Price and stock arrive as strings and are parsed; the stock
                                // later bounds the quantity in dialog_opcoes.
                                dadosProdutos.setPreco(Double.parseDouble(jsonObject.getString("pr_preco")));
                                dadosProdutos.setQuantidade(Integer.parseInt(jsonObject.getString("pr_quantidade")));
                                dadosProdutos.setUnidade(jsonObject.getString("pr_unidade"));
                                dadosProdutos.setImagem(jsonObject.getString("pr_imagem"));
                                dadosProdutos.setStatus(jsonObject.getString("pr_status"));
                                dadosProdutos.setDatetime(jsonObject.getString("pr_datetime"));
                                dadosProdutos.setIscurtido(jsonObject.getString("is_curtido"));

                                //Recebe dados da empresa
                                dadosEmpresa.setCodigo(jsonObject.getString("pr_em_codigo"));
                                dadosEmpresa.setNome(jsonObject.getString("em_nome"));
                                dadosEmpresa.setImagem(jsonObject.getString("em_imagem"));
                                dadosEmpresa.setStatus(jsonObject.getString("em_status"));

                                // Currency formatting follows the device's default locale.
                                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                                String dinheiro = numberFormat.format(dadosProdutos.getPreco());
                                //converte String para boolean
                                isCurtido = dadosProdutos.getIscurtido().equals("true");
                                isCurtido();
                                tv_nome.setText(dadosProdutos.getNome());
                                tv_preco.setText(dinheiro);
                                tv_detalhes.setText(dadosProdutos.getDetalhes());

                                //Verifica se o produto esta disponivel
                                if (dadosProdutos.getStatus().equals("2") && dadosProdutos.getQuantidade() > 0) {
                                    bt_add_carrinho.setVisibility(View.VISIBLE);
                                    bt_add_carrinho.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Both checks run on each tap: the company status must
                                            // be "1", then a non-empty token is required before
                                            // the options dialog opens.
                                            if (dadosEmpresa.getStatus().equals("1")) {
                                                if (dadosusuario.getString("TOKEN", "").equals("")) {
                                                    alertLogar();
                                                } else {
                                                    dialog_opcoes();
                                                }
                                            } else {
                                                //Empresa Indisponível
                                                Toast.makeText(getBaseContext(), getResources().getString(R.string.empresa_indisponivel), Toast.LENGTH_LONG).show();
                                            }
                                        }
                                    });
                                } else {
                                    tv_indisponivel.setVisibility(View.VISIBLE);
                                }
                                //Comentarios
                                cv_comentarios.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(v.getContext(), ComentariosActivity.class);
                                        // Request code 2 is matched in onActivityResult to decide
                                        // whether to reload the comments.
                                        intent.putExtra("pr_codigo", "" + dadosProdutos.getCodigo());
                                        startActivityForResult(intent,2);
                                    }
                                });
                            }
                            // Runs after the loop, so the company button uses the company of the
                            // last parsed row.
                            btn_float_empresa(dadosEmpresa.getCodigo(), dadosEmpresa.getNome(), dadosEmpresa.getImagem());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failure to load the product closes the screen whether the user presses
                        // OK or cancels the dialog.
                        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
                        dialog.setTitle(getResources().getString(R.string.falha_na_conection));
                        dialog.setMessage(getResources().getString(R.string.no_connection));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });

        jsonOR.setTag("tb_produtos");
        queue.add(jsonOR);
    }

    //Listar opcoes dos produtos
    private void lst_opcoes() {
        // A fresh list on each call; dialog_opcoes reads this list when it opens.
        oList = new ArrayList<>();

        Map<String, String> data = new HashMap<>();
        data.put("crud_produtos", "LST_OPCOES_PRODUTOS");
        data.put("pr_codigo", dadosProdutos.getCodigo());

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-produtos.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_opcoes");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                dadosOpcoes = new DadosOpcoes();
                                dadosOpcoes.setCodigo(jsonObject.getString("op_codigo"));
                                dadosOpcoes.setPr_codigo(jsonObject.getString("op_pr_codigo"));
                                dadosOpcoes.setCor(jsonObject.getString("op_cor"));
                                dadosOpcoes.setNome(jsonObject.getString("op_nome"));
                                // The surcharge arrives as a string and is parsed to a double that
                                // is added per unit to the base price.
                                dadosOpcoes.setAcrescimo(Double.parseDouble(jsonObject.getString("op_acrescimo")));

                                oList.add(dadosOpcoes);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // As with the product request, a failure here closes the screen.
                        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
                        dialog.setTitle(getResources().getString(R.string.falha_na_conection));
                        dialog.setMessage(getResources().getString(R.string.no_connection));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });

        jsonOR.setTag("tb_opcoes");
        queue.add(jsonOR);
    }

    private void exb_imagens() {
        // A fresh list on each call, handed to the pager adapter once the response is parsed.
        mList = new ArrayList<>();

        Map<String, String> data = new HashMap<>();
        // The request key itself is "exb_imagens", with the product code as its value, sent to
        // actions.php rather than to a crud endpoint.
        data.put("exb_imagens", dadosProdutos.getCodigo());

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/actions.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_imagens");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject jsonObject = jsonArray.getJSONObject(i);
                                DadosImagens dadosImagens = new DadosImagens();
                                dadosImagens.setNome(jsonObject.getString("im_nome"));

                                mList.add(dadosImagens);
                            }

                            // The views are looked up only after the data arrives, and the pager
                            // gets a new adapter over mList.
                            viewPager = findViewById(R.id.vp_imagem);
                            viewPager.setAdapter(new ImagemAdapter(viewPager.getContext(), mList));

                            indicator = findViewById(R.id.indicator);
                            // The indicator draws one dot per page of the pager's adapter, so it
                            // is bound after setAdapter.
                            indicator.setViewPager(viewPager);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
                        dialog.setTitle(getResources().getString(R.string.falha_na_conection));
                        dialog.setMessage(getResources().getString(R.string.no_connection));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        dialog.show();
                    }
                });

        jsonOR.setTag("tb_imagens");
        queue.add(jsonOR);
    }

    private void btn_float_empresa(final String em_codigo, String nome, final String imagem) {
        // The company image URL is the server base plus "admin/imagens/" plus the file name; the
        // image is cropped to a circle, with a store icon shown until it loads.
        Glide.with(this).load(Servidor.url() + "admin/imagens/" + imagem).apply(RequestOptions.circleCropTransform()).placeholder(R.drawable.ic8_store).into(floatingActionButton);
        // The tap opens the company detail screen with the em_codigo captured from the product
        // response.
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getBaseContext(), DetalhesEmpresas.class);
                intent.putExtra("em_codigo", em_codigo);
                startActivity(intent);
            }
        });
    }

    /**
     * Syncs the heart icon with isCurtido and installs the tap handler again. It is called after
     * the product loads and from the like error listeners to roll back the icon.
     */
    public void isCurtido() {
        if (isCurtido) {
            btn_curtir.setImageDrawable(getResources().getDrawable(R.drawable.ic_curtir_red_48dp));
        } else {
            btn_curtir.setImageDrawable(getResources().getDrawable(R.drawable.ic_curtir_grey_24dp));
        }
        btn_curtir.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When not logged in, the user is prompted to log in and the like state is left
                // unchanged.
                if (dadosusuario.getString("TOKEN", "").equals("")) {
                    alertLogar();
                } else if (isCurtido){
                    isCurtido = !isCurtido;
                    btn_curtir.setImageDrawable(getResources().getDrawable(R.drawable.ic_curtir_grey_24dp));
                    rmv_curtida(dadosProdutos.getCodigo(), dadosusuario.getString("USUARIO", ""));
                } else {
                    isCurtido = !isCurtido;
                    btn_curtir.setImageDrawable(getResources().getDrawable(R.drawable.ic_curtir_red_48dp));
                    add_curtida(dadosProdutos.getCodigo(), dadosusuario.getString("USUARIO", ""));
                    // The pulse animation plays only when liking, not when removing a like.
                    Animation animation = AnimationUtils.loadAnimation(DetalhesProdutos.this, R.anim.pulse);
                    btn_curtir.startAnimation(animation);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up arrow closes the screen, but true is returned for every item.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return true;
    }

    //Salvar item no pedido
    private void salvar() {

        // Order item payload: quantidade, cor, nome_opcoes and acrescimo are sent as dialog_opcoes
        // left them, and the company and product come from the product response.
        Map<String, String> data = new HashMap<>();
        data.put("crud_pedidos", "ADD_PEDIDO");
        data.put("pd_us_codigo", dadosusuario.getString("USUARIO", ""));
        data.put("pd_em_codigo", dadosEmpresa.getCodigo());
        data.put("pd_isproduto", dadosProdutos.getIsproduto());

        data.put("it_pr_codigo", dadosProdutos.getCodigo());
        data.put("it_quantidade", "" + quantidade);
        data.put("it_unidade", "" + dadosProdutos.getUnidade());
        data.put("it_cor_opcoes", cor);
        data.put("it_nome_opcoes", nome_opcoes);
        data.put("it_acrescimo", "" + acrescimo);

        // it_preco is the product's base price, not the computed total; the surcharge travels
        // separately in it_acrescimo.
        data.put("it_preco", "" + dadosProdutos.getPreco());

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-pedidos.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Any successful response, whatever its content, opens the continue
                        // dialog.
                        dialog_continuar();
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
                        dialog.setTitle(getResources().getString(R.string.falha_na_conection));
                        dialog.setMessage(getResources().getString(R.string.no_connection));
                        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The error dialog only hides the progress bar; the screen
                                        // stays open so the user can try again.
                                        progressBar.setVisibility(View.GONE);
                                        dialog.dismiss();
                                    }
                                });
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                progressBar.setVisibility(View.GONE);
                            }
                        });
                        dialog.show();
                    }
                });

        jsonOR.setTag("resultado");
        queue.add(jsonOR);
    }

    //Add curtida
    public void add_curtida(String pr_codigo, String us_codigo) {

        Map<String, String> data = new HashMap<>();
        data.put("action", "ADD_CURTIDA");
        data.put("pr_codigo", pr_codigo);
        data.put("us_codigo", us_codigo);

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/actions.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    // Nothing happens on success, because the icon and state were already updated
                    // before sending.
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls back to not-liked and redraws through isCurtido().
                        isCurtido = false;
                        isCurtido();
                    }
                });

        jsonOR.setTag("resultado");
        queue.add(jsonOR);
    }

    //remover curtida
    public void rmv_curtida(String pr_codigo, String us_codigo) {

        Map<String, String> data = new HashMap<>();
        data.put("action", "RMV_CURTIDA");
        data.put("pr_codigo", pr_codigo);
        data.put("us_codigo", us_codigo);

        JSONObject jsonObject = new JSONObject(data);
        final JsonObjectRequest jsonOR = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/actions.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Rolls back to liked and redraws through isCurtido().
                        isCurtido = true;
                        isCurtido();
                    }
                });

        jsonOR.setTag("resultado");
        queue.add(jsonOR);
    }

    private void dialog_opcoes() {

        // Each opening resets limite, the surcharge and the base price from the loaded data, but
        // not quantidade, so a quantity chosen earlier is kept. The starting surcharge is that of
        // the first option, which is the spinner's initial item.
        this.limite = dadosProdutos.getQuantidade();
        this.acrescimo = oList.isEmpty() ? 0 : oList.get(0).getAcrescimo();
        this.total = dadosProdutos.getPreco();

        AlertDialog.Builder alert;
        alert = new AlertDialog.Builder(DetalhesProdutos.this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_opcoes, null);
        alert.setView(dialogView);

        final LinearLayout llSpinner = dialogView.findViewById(R.id.ll_spinner);
        final LinearLayout llQuantidade = dialogView.findViewById(R.id.ll_quantidade);
        final TextView tv_opcoes_total = dialogView.findViewById(R.id.tv_opcoes_total);
        final EditText ed_opcoes_quantidade = dialogView.findViewById(R.id.ed_opcoes_quantidade);
        ImageView ivMais = dialogView.findViewById(R.id.iv_opcoes_mais);
        ImageView ivMenos = dialogView.findViewById(R.id.iv_opcoes_menos);
        Spinner spinner = dialogView.findViewById(R.id.spinner_opcoes);

        // When isproduto is "0", the quantity controls are hidden and quantidade keeps its current
        // value.
        if (dadosProdutos.getIsproduto().equals("0")) {
            llQuantidade.setVisibility(View.GONE);
        }
        NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
        double dquantidade = quantidade;
        double dtotal = total + acrescimo;
        // For example, a price of 10.00, a surcharge of 2.50 and a quantity of 2 show 25.00 in the
        // default locale's currency.
        tv_opcoes_total.setText(numberFormat.format(dquantidade * dtotal));
        ed_opcoes_quantidade.setText("" + quantidade);

        ivMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The quantity increments while it is under the stock; at the limit it is clamped
                // to limite with a warning. For example, with limite 3 and quantidade 3 it stays 3
                // and the toast appears. With limite 0, neither branch runs and nothing changes.
                if (limite > quantidade) {
                    quantidade++;
                    ed_opcoes_quantidade.setText("" + quantidade);
                } else if (limite > 0) {
                    quantidade = limite;
                    ed_opcoes_quantidade.setText("" + quantidade);
                    Toast.makeText(getBaseContext(), "Este é o limite maximo", Toast.LENGTH_LONG).show();
                }

                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                double dquantidade = quantidade;
                double dtotal = total + acrescimo;
                tv_opcoes_total.setText(numberFormat.format(dquantidade * dtotal));
            }
        });

        ivMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This button never takes the quantity below 1.
                if (quantidade > 1) {
                    quantidade--;
                    ed_opcoes_quantidade.setText("" + quantidade);

                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                    double dquantidade = quantidade;
                    double dtotal = total + acrescimo;
                    tv_opcoes_total.setText(numberFormat.format(dquantidade * dtotal));
                }
            }
        });

        ed_opcoes_quantidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean b) {

                // Applied when the field loses focus. A typed value from 1 to limite is taken; any
                // other value, when limite is above 0, becomes limite with a warning, so with
                // limite 5 both 8 and 0 give 5. Text that cannot be parsed keeps the current
                // quantity.
                if (!b) {
                    //Texto vazio ou invalido mantem a quantidade atual
                    int valor;
                    try {
                        valor = Integer.parseInt(ed_opcoes_quantidade.getText().toString());
                    } catch (NumberFormatException e) {
                        valor = quantidade;
                    }
                    if (limite >= valor && valor > 0) {
                        quantidade = valor;
                    } else if (limite > 0) {
                        quantidade = limite;
                        Toast.makeText(getBaseContext(), "Este é o limite maximo", Toast.LENGTH_LONG).show();
                    }
                    // Rewrites the field so it shows the value actually kept.
                    ed_opcoes_quantidade.setText("" + quantidade);

                    NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                    double dquantidade = quantidade;
                    double dtotal = total + acrescimo;
                    tv_opcoes_total.setText(numberFormat.format(dquantidade * dtotal));
                }
            }
        });

        // With no options the spinner row is hidden, though the adapter is still set on an empty
        // list.
        if (oList.isEmpty()) {
            llSpinner.setVisibility(View.GONE);
        }
        //adapter opcoes -> spinner
        final OpcoesAdapter opcoesAdapter = new OpcoesAdapter(DetalhesProdutos.this, R.layout.item_opcoes, oList);
        spinner.setAdapter(opcoesAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                //Salva o acrescimo ao selecionar
                acrescimo = oList.get(i).getAcrescimo();
                cor = oList.get(i).getCor();
                nome_opcoes = oList.get(i).getNome();

                NumberFormat numberFormat = NumberFormat.getCurrencyInstance();
                double dquantidade = quantidade;
                double dtotal = total + acrescimo;
                tv_opcoes_total.setText(numberFormat.format(dquantidade * dtotal));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        alert.setPositiveButton(getResources().getText(R.string.adicionar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Clearing focus fires the focus listener first, so a value typed but not yet
                // committed is validated into quantidade before salvar reads it.
                ed_opcoes_quantidade.clearFocus();
                salvar();
                // The request is asynchronous: the options dialog closes now, and dialog_continuar
                // opens when the response arrives, replacing alerta.
                alerta.cancel();
            }
        });
        alert.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alerta.cancel();
            }
        });
        // Stored in alerta so the button handlers above can cancel it.
        alerta = alert.create();
        alerta.show();
    }

    private void dialog_continuar() {
        AlertDialog.Builder alert = new AlertDialog.Builder(DetalhesProdutos.this);

        alert.setTitle(getResources().getText(R.string.adicionado_ao_carrinho));
        alert.setPositiveButton(getResources().getText(R.string.ir_carrinho), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the orders screen and closes this one.
                startActivity(new Intent(DetalhesProdutos.this, PedidosActivity.class));
                finish();
                alerta.dismiss();
            }
        });
        alert.setNegativeButton(getResources().getText(R.string.continuar_comprando), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Continuing to shop only closes this screen.
                finish();
                alerta.dismiss();
            }
        });
        alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Dismissing without a button recreates the activity, which reloads all data and
                // resets fields such as quantidade to their initial values.
                recreate();
            }
        });
        alerta = alert.create();
        alerta.show();
    }

    public void alert(String msg) {
        // A generic message dialog; its OK button also hides the comments progress bar that a
        // failed load leaves visible.
        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    public void alertLogar() {
        AlertDialog dialog = new AlertDialog.Builder(DetalhesProdutos.this).create();
        dialog.setMessage(getResources().getString(R.string.no_logar));
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.entrar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this task's activities before the start screen opens, so
                // going back does not return here.
                finishAffinity();
                startActivity(new Intent(DetalhesProdutos.this, InicioActivity.class));
            }
        });
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    //Result From Activity
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result from the comments screen (request code 2) with RESULT_OK and the
        // "ATUALIZAR_COMENTARIOS" flag triggers a reload.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            if(data.getBooleanExtra("ATUALIZAR_COMENTARIOS", false)) {
                // Clearing the list and nulling the adapter make listar_comentarios bind a new
                // adapter instead of appending duplicates to the old one.
                list_comentarios.clear();
                gridLayoutManager.removeAllViews();
                comentariosAdapter = null;
                rv_dp_comentarios.removeAllViews();
                listar_comentarios();
            }
        }
    }
}
