/*
 * Shows and edits one order, identified by the "pd_codigo" intent extra, against the crud-pedidos,
 * crud-itens and crud-enderecos web services. getPedido loads the order and company row into
 * dadosPedidos and dadosEmpresas, then calls setStatus, which picks the visible sections, buttons
 * and menu items for that status; getPedido then starts the paged item list through listar_itens
 * and loadMore. Each dialog edits the shared dadosPedidos, posts one "crud_pedidos" action, and on
 * success updates the matching text view. Every request goes through one Volley queue under a tag.
 * The dialogs share the alerta field for closing themselves. The atualizarPedidos and
 * atualizarContador flags are handed back in the result intent when the screen closes.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Adapters.EntregaAdapter;
import app.selrirex.Adapters.ItensAdapter;
import app.selrirex.Codes.Cronometro;
import app.selrirex.Codes.Tempo;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.DadosEnderecos;
import app.selrirex.Dados.DadosItens;
import app.selrirex.Dados.DadosPedidos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.text.NumberFormat;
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
 * Single activity for the whole order screen. It reads the order code from the launching intent
 * and, when closed through back or the home arrow, returns RESULT_OK with optional refresh extras.
 */
public class DetalhesPedidos extends AppCompatActivity {

    private RecyclerView recyclerView;
    /**
     * gridLayoutManager drives the item list, and its item count becomes the next paging offset.
     * eGridLayoutManager is created anew for the address list each time the address dialog opens.
     */
    private GridLayoutManager gridLayoutManager, eGridLayoutManager;
    /**
     * progressBar covers item loading; progress_entrega is looked up inside the inflated address
     * dialog, so it points at that dialog's view.
     */
    private ProgressBar progressBar, progress_entrega;
    private RecyclerView rv_entrega;
    private ItensAdapter itensAdapter;
    private EntregaAdapter entregaAdapter;


    /**
     * The one mutable copy of the order. Each getPedido response overwrites it, and the dialogs
     * write the user's edits into it before the server has answered.
     */
    private DadosPedidos dadosPedidos;
    /**
     * Company fields from the same response row. Its status gates sending, its phone feeds the
     * contact link, and isAtdDomiciliar decides whether the address dialog loads saved addresses.
     */
    private DadosEmpresas dadosEmpresas;
    /**
     * Set only when a countdown starts in startCronometro; onDestroy cancels it if present.
     */
    private Cronometro cronometro;

    /**
     * Private preferences file "DADOSUSUARIO"; its "USUARIO" entry is sent as the user code when
     * listing addresses.
     */
    private SharedPreferences dadosusuario;

    /**
     * Stays null until onCreateOptionsMenu runs, which is why itensDoMenu checks it.
     */
    private Menu menu;
    private NestedScrollView nsv_pedido;
    private LinearLayout ll_cancelado_pedido,
            ll_agendamento_pedido, ll_observacoes_pedido, ll_cupom_pedido, ll_pagamento_pedido, ll_endereco_pedido;
    private TextView tv_valor_pedido,
            tv_frete_pedido, tv_desconto_pedido, tv_total_pedido, tv_cupom_pedido, tv_cancelado_pedido,
            tv_agendamento_pedido, tv_observacoes_pedido,
            tv_pagamento_pedido, tv_endereco_pedido;
    private ImageView iv_click_agendamento, iv_click_cupom, iv_click_observacao, iv_click_pagamento, iv_click_endereco;
    private Button btn_confirmar;

    /**
     * Accumulates every loaded item page and is handed to ItensAdapter. listar_itens only appends,
     * so callers clear it before reloading from offset 0.
     */
    private List<DadosItens> list = new ArrayList<DadosItens>();
    /**
     * Order key from the intent. Most requests send this value; a few send
     * dadosPedidos.getCodigo(), the code the server returned.
     */
    private String pd_codigo;
    /**
     * Requests carry the tags "tb_pedidos", "tb_itens", "tb_enderecos" or "resultado", so groups
     * of them can be cancelled together.
     */
    private RequestQueue queue;
    private Locale locale = Locale.getDefault();
    /**
     * Schedule picked in dialog_agendar. mes is kept 1-based for display, while Calendar and
     * DatePickerDialog use 0-based months.
     */
    private int dia, mes, ano, hora, min;
    /**
     * Zero-padded two-digit forms of the fields above, used to build the button texts that are
     * later converted into the schedule value.
     */
    private String iDia, iMes, iHora, iMin;

    /**
     * Holds whichever dialog was created last. Button handlers close the current dialog through
     * this field, so opening another dialog replaces what it refers to.
     */
    public AlertDialog alerta;

    /**
     * Set after any change that the previous screen should reload; sent back as the
     * "ATUALIZAR_COMENTARIOS" extra.
     */
    public boolean atualizarPedidos = false;
    /**
     * Set only once the server confirms the viewed mark; sent back as "ATUALIZAR_CONTADOR".
     */
    public boolean atualizarContador = false;
    private Toolbar toolbar;

    /**
     * Item paging state: offset is the number of rows already loaded, and pesquisa is the search
     * term sent with each page.
     */
    private int offset = 0;
    private String pesquisa = "";

    private TextView tv_status;
    private ImageView iv_status1, iv_status2, iv_status3;
    /**
     * Assigned in dialog_endereco and shown by listar_entragas after the address list arrives.
     */
    private LinearLayout ll_enderecos_local;

    /**
     * Rating widgets, bound each time dialog_nota inflates its layout.
     */
    private RatingBar rb_avaliacao;
    private TextView tv_avaliacao;
    private EditText et_avaliacao;

    /**
     * Binds all views and the item list. If a connection exists, it reads the order code and
     * starts getPedido; otherwise it shows an alert and finishes. The toolbar is configured
     * afterwards.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detalhes_pedidos);

        recyclerView = findViewById(R.id.rv_itens_pedidos);
        progressBar = findViewById(R.id.progress_itens);

        // One column, vertical, not reversed, so the grid behaves as a plain list.
        gridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        nsv_pedido = findViewById(R.id.nsv_pedido);
        ll_cancelado_pedido = findViewById(R.id.ll_cancelado_pedido);
        ll_agendamento_pedido = findViewById(R.id.ll_agendamento_pedido);
        ll_observacoes_pedido = findViewById(R.id.ll_observacoes_pedido);
        ll_cupom_pedido = findViewById(R.id.ll_cupom_pedido);
        ll_pagamento_pedido = findViewById(R.id.ll_pagamento_pedido);
        ll_endereco_pedido = findViewById(R.id.ll_endereco_pedido);


        tv_valor_pedido = findViewById(R.id.tv_valor_pedido);
        tv_frete_pedido = findViewById(R.id.tv_frete_pedido);
        tv_desconto_pedido = findViewById(R.id.tv_desconto_pedido);
        tv_total_pedido = findViewById(R.id.tv_total_pedido);
        tv_cupom_pedido = findViewById(R.id.tv_cupom_pedido);
        tv_cancelado_pedido = findViewById(R.id.tv_cancelado_pedido);
        tv_agendamento_pedido = findViewById(R.id.tv_agendamento_pedido);
        tv_observacoes_pedido = findViewById(R.id.tv_observacoes_pedido);
        tv_pagamento_pedido = findViewById(R.id.tv_pagamento_pedido);
        tv_endereco_pedido = findViewById(R.id.tv_endereco_pedido);

        btn_confirmar = findViewById(R.id.bt_confirmar_pedido);

        iv_click_agendamento = findViewById(R.id.iv_click_agendamento);
        iv_click_cupom = findViewById(R.id.iv_click_cupom);
        iv_click_observacao = findViewById(R.id.iv_click_observacao);
        iv_click_pagamento = findViewById(R.id.iv_click_pagamento);
        iv_click_endereco = findViewById(R.id.iv_click_endereco);

        tv_status = findViewById(R.id.tv_status);
        iv_status1 = findViewById(R.id.iv_status1);
        iv_status2 = findViewById(R.id.iv_status2);
        iv_status3 = findViewById(R.id.iv_status3);

        // A single queue is used for every request, so onDestroy can cancel by tag in one place.
        queue = Volley.newRequestQueue(DetalhesPedidos.this);
        dadosPedidos = new DadosPedidos();
        dadosEmpresas = new DadosEmpresas();
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        // Only the connected branch reads pd_codigo. Every later request depends on it, so nothing
        // is fetched when the check fails.
        if (new TestConection(this).isConected()) {
            pd_codigo = getIntent().getStringExtra("pd_codigo");
            getPedido();
        } else {
            alert(this.getResources().getString(R.string.no_connection));
            finish();
        }

        // Volley delivers the getPedido response on the main thread after onCreate returns, so
        // toolbar is already assigned when the callback sets its title.
        toolbar = findViewById(R.id.toolbar_atendimentos);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }


    /**
     * Cancels pending requests under three tags so their responses are not delivered after the
     * activity is gone. It also stops any running countdown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queue != null) {
            queue.cancelAll("tb_pedidos");
        }
        if (queue != null) {
            queue.cancelAll("tb_itens");
        }
        if (queue != null) {
            queue.cancelAll("resultado");
        }
        if (cronometro != null) {
            cronometro.cancel();
        }
    }


    /**
     * Posts EXB_PEDIDO for pd_codigo. Each row of "tb_pedidos" overwrites dadosPedidos and
     * dadosEmpresas, redraws status, totals and sections, and then starts an item page. With
     * several rows the last one wins, and the item load runs once per row.
     */
    private void getPedido() {


        Map<String, String> params = new HashMap<>();
        params.put("crud_pedidos", "EXB_PEDIDO");
        params.put("pd_codigo", pd_codigo);
        JSONObject parametros = new JSONObject(params);

        JsonObjectRequest pedido = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            // A missing "tb_pedidos" key throws JSONException; it is only printed,
                            // so the screen stays empty.
                            JSONArray resposta = response.getJSONArray("tb_pedidos");
                            for (int i = 0; i < resposta.length(); i++) {
                                JSONObject data = resposta.getJSONObject(i);

                                dadosPedidos.setCodigo(data.getString("pd_codigo"));
                                dadosPedidos.setCep(data.getString("pd_cep"));
                                dadosPedidos.setEstado(data.getString("pd_estado"));
                                dadosPedidos.setCidade(data.getString("pd_cidade"));
                                dadosPedidos.setBairro(data.getString("pd_bairro"));
                                dadosPedidos.setRua(data.getString("pd_rua"));
                                dadosPedidos.setNumero(data.getString("pd_numero"));
                                dadosPedidos.setComplemento(data.getString("pd_complemento"));
                                dadosPedidos.setReferencia(data.getString("pd_referencia"));
                                dadosPedidos.setLatitude(data.getString("pd_latitude"));
                                dadosPedidos.setLongitude(data.getString("pd_longitude"));
                                // Empty numeric strings become "0" before parsing: pd_distancia ""
                                // gives 0.0, and "3.5" gives 3.5. A non-empty value that is not
                                // numeric throws NumberFormatException, which the JSONException
                                // handler below does not catch.
                                dadosPedidos.setDistancia(Double.parseDouble(data.getString("pd_distancia").equals("") ? "0" : data.getString("pd_distancia")));
                                dadosPedidos.setDesconto(Double.parseDouble(data.getString("pd_desconto").equals("") ? "0" : data.getString("pd_desconto")));
                                dadosPedidos.setFrete(Double.parseDouble(data.getString("pd_frete").equals("") ? "0" : data.getString("pd_frete")));
                                dadosPedidos.setGuiche(data.getString("pd_guiche"));
                                // Payment code: 0 means none chosen, 1 is cash with change, 2 is
                                // card. The section and send checks below depend on these values.
                                dadosPedidos.setForma_pagamento(Integer.parseInt(data.getString("pd_forma_pagamento").equals("") ? "0" : data.getString("pd_forma_pagamento")));
                                dadosPedidos.setTroco(Double.parseDouble(data.getString("pd_troco").equals("") ? "0" : data.getString("pd_troco")));
                                dadosPedidos.setAgendamento(data.getString("pd_agendamento"));
                                dadosPedidos.setObservacoes(data.getString("pd_observacoes"));
                                dadosPedidos.setIsproduto(data.getString("pd_isproduto"));
                                // An empty rating is stored as "0". setStatus treats "0" as not
                                // yet rated and offers the rating button.
                                dadosPedidos.setNota(data.getString("pd_nota").equals("") ? "0" : data.getString("pd_nota"));
                                dadosPedidos.setCupom(data.getString("pd_cupom"));

                                dadosPedidos.setComentario(data.getString("pd_comentario"));
                                dadosPedidos.setDatetime(data.getString("pd_datetime"));
                                dadosPedidos.setStatus(data.getString("pd_status"));
                                dadosPedidos.setVisualizada(data.getString("pd_visualizada"));

                                dadosEmpresas.setCodigo(data.getString("em_codigo"));
                                dadosEmpresas.setFirebase(data.getString("em_firebase"));
                                dadosPedidos.setNome(data.getString("em_nome"));
                                dadosEmpresas.setCelular(data.getString("em_celular"));
                                // The company minimum is stored on the order so the finish button
                                // can compare it with getTotal.
                                dadosPedidos.setValor_minimo(Double.parseDouble(data.getString("em_min_pedido").equals("") ? "0" : data.getString("em_min_pedido")));
                                // Only the exact string "1" enables home delivery; any other
                                // value, including "", gives false.
                                dadosEmpresas.setAtdDomiciliar(data.getString("em_atd_domiciliar").equals("1") ? true : false);
                                dadosEmpresas.setLatitude(data.getString("em_latitude"));
                                dadosEmpresas.setLongitude(data.getString("em_longitude"));
                                dadosEmpresas.setStatus(data.getString("em_status"));

                                // Server-side items total. totalCompra uses it as the base amount,
                                // and the finish button compares it with the minimum.
                                dadosPedidos.setTotal(Double.parseDouble(data.getString("total").equals("") ? "0" : data.getString("total")));

                                toolbar.setTitle(dadosPedidos.getNome());
                                // setStatus runs first because it resets every section to hidden
                                // and re-shows the ones with data; the blocks below then fill in
                                // the texts and alpha.
                                setStatus(Integer.parseInt(dadosPedidos.getStatus()));

                                totalCompra();

                                // The agendamento value is used in two ways. A countdown runs only
                                // when status is above 1 and Tempo.diferenca returns a value
                                // strictly between 0 and 43200000; otherwise the formatted date is
                                // shown. For example, status 0 always shows the date, whatever the
                                // difference.
                                if (!dadosPedidos.getAgendamento().equals("")) {
                                    tv_agendamento_pedido.setAlpha(1);
                                    long tempo = new Tempo().diferenca(dadosPedidos.getAgendamento());
                                    if (Integer.parseInt(dadosPedidos.getStatus()) > 1 && tempo < 43200000 && tempo > 0) {
                                        startCronometro(dadosPedidos.getAgendamento());
                                    } else {
                                        tv_agendamento_pedido.setText(new Tempo().formatar_tempo2(dadosPedidos.getAgendamento()));
                                    }
                                }

                                if (!dadosPedidos.getObservacoes().equals("")) {
                                    tv_observacoes_pedido.setAlpha(1);
                                    ll_observacoes_pedido.setVisibility(View.VISIBLE);
                                    tv_observacoes_pedido.setText(dadosPedidos.getObservacoes());
                                }

                                // The address becomes four lines: street and number, district and
                                // postal code, city and state, then the distance with two decimals
                                // and "km". A distance of 2.456 prints as "2.46km" in a locale
                                // that uses a dot.
                                if (!dadosPedidos.getRua().equals("")) {
                                    tv_endereco_pedido.setAlpha(1);
                                    tv_endereco_pedido.setText(dadosPedidos.getRua() + ", " + dadosPedidos.getNumero() + " \n"
                                            + dadosPedidos.getBairro() + " " + dadosPedidos.getCep() + "\n"
                                            + dadosPedidos.getCidade() + " " + dadosPedidos.getEstado() + "\n"
                                            + String.format("%.2f", dadosPedidos.getDistancia()) + "km ");
                                }

                                // Checked after the street block, so when both street and table
                                // are present, the table text replaces the address.
                                if (!dadosPedidos.getGuiche().equals("")) {
                                    tv_endereco_pedido.setAlpha(1);
                                    tv_endereco_pedido.setText("Mesa/Guichê: " + dadosPedidos.getGuiche());
                                }

                                // Only codes 1 and 2 set a text. Any other non-zero code raises
                                // the alpha but keeps the placeholder text.
                                if (dadosPedidos.getForma_pagamento() != 0) {
                                    tv_pagamento_pedido.setAlpha(1);
                                    switch (dadosPedidos.getForma_pagamento()) {
                                        case 1:
                                            // Cash shows the change amount in default-locale
                                            // currency; a troco of 50 prints as 50 in that
                                            // locale's currency format.
                                            tv_pagamento_pedido.setText(getResources().getString(R.string.dinheiro) + "\nTroco para " + NumberFormat.getCurrencyInstance().format(dadosPedidos.getTroco()));
                                            break;
                                        case 2:
                                            tv_pagamento_pedido.setText(getResources().getString(R.string.cartao));
                                            break;
                                    }
                                }

                                // A visualizada value of "1" makes the screen post the viewed mark
                                // through visualizado; the comments flag is raised at once, and
                                // the counter flag waits for the server reply.
                                if (dadosPedidos.getVisualizada().equals("1")) {
                                    atualizarPedidos = true;
                                    visualizado();
                                }

                                //Cupom
                                if (!dadosPedidos.getCupom().equals("")) {
                                    tv_cupom_pedido.setAlpha(1);
                                    ll_cupom_pedido.setVisibility(View.VISIBLE);
                                    tv_cupom_pedido.setText(dadosPedidos.getCupom());
                                }


                                // listar_itens uses the current offset and pesquisa. loadMore then
                                // installs the scroll listener that fetches the following pages.
                                listar_itens();
                                loadMore();

                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed order fetch leaves the screen as laid out, with only this alert
                        // and a log line.
                        alert(getResources().getString(R.string.no_connection));
                        Log.e("Script", "getPedidos" + error);
                    }
                });
        pedido.setTag("tb_pedidos");
        queue.add(pedido);
    }


    /**
     * Shows the spinner, then posts LST_ITENS with the search term, order code and offset.
     * Returned rows are appended to list. The adapter is created on the first non-empty result and
     * only notified afterwards. The spinner is hidden on success; on failure it stays until the
     * alert's OK button hides it.
     */
    public void listar_itens() {
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        params.put("crud_itens", "LST_ITENS");
        params.put("pesquisa", pesquisa);
        params.put("pd_codigo", pd_codigo);
        params.put("offset", offset + "");
        JSONObject parametros = new JSONObject(params);

        JsonObjectRequest itens = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-itens.php", parametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {
                            JSONArray jsonArray = response.getJSONArray("tb_itens");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);
                                DadosItens dados = new DadosItens();

                                dados.setCodigo(data.getString("it_codigo"));
                                dados.setPd_codigo(data.getString("it_pd_codigo"));
                                dados.setPr_codigo(data.getString("it_pr_codigo"));
                                // No empty-string guard here: an empty it_quantidade or
                                // pr_quantidade throws NumberFormatException instead of
                                // JSONException.
                                dados.setQuantidade(Integer.parseInt(data.getString("it_quantidade")));
                                dados.setUnidade(data.getString("it_unidade"));
                                dados.setIsproduto(data.getString("pr_isproduto"));
                                dados.setNome(data.getString("pr_nome"));
                                // Each item keeps a copy of the order status and company phone as
                                // they were when the page was parsed; later local status changes
                                // do not reach these objects.
                                dados.setStatus(dadosPedidos.getStatus());
                                dados.setContato(dadosEmpresas.getCelular());
                                dados.setLimite(Integer.parseInt(data.getString("pr_quantidade")));
                                // Boolean.parseBoolean is true only for "true" in any case, so "1"
                                // or "" give false.
                                dados.setDisponivel(Boolean.parseBoolean(data.getString("disponivel")));
                                // An empty price or surcharge becomes 0, the same rule used for
                                // the order's own numbers.
                                dados.setPreco(data.getString("it_preco").equals("") ? 0 : Double.parseDouble(data.getString("it_preco")));
                                dados.setNome_opcoes(data.getString("it_nome_opcoes"));
                                dados.setCor(data.getString("it_cor_opcoes"));
                                dados.setAcrescimo(data.getString("it_acrescimo").equals("") ? 0 : Double.parseDouble(data.getString("it_acrescimo")));
                                list.add(dados);
                            }

                            // The check is on the accumulated list, so an empty later page keeps
                            // the empty-state view hidden as long as earlier pages loaded.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_pedidos).setVisibility(View.GONE);

                                if (itensAdapter == null) {
                                    itensAdapter = new ItensAdapter(DetalhesPedidos.this, list);
                                    recyclerView.setAdapter(itensAdapter);
                                } else {
                                    itensAdapter.notifyDataSetChanged();
                                }
                            } else {
                                findViewById(R.id.info_pedidos).setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException erro) {
                            // A parse failure still reaches the line below, so the spinner is
                            // hidden even when no rows were added.
                            erro.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                alert(getResources().getString(R.string.no_connection));
                Log.e("Script", "listItens" + error);
            }
        });
        itens.setTag("tb_itens");
        queue.add(itens);
    }

    /**
     * Replaces the scroll listener on the outer scroll view. When the scroll position equals the
     * content height minus the viewport height, and the item list cannot scroll further down, it
     * requests the next page. Every scroll event that reports that bottom position starts a
     * request.
     */
    private void loadMore() {
        nsv_pedido.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()
                        && !recyclerView.canScrollVertically(1)) {
                    // The next offset is the layout manager's item count, taken from the attached
                    // adapter; with 20 items shown, the next page is requested at offset 20.
                    offset = gridLayoutManager.getItemCount();
                    listar_itens();
                }
            }
        });
    }

    /**
     * Loads the user's saved addresses into the list inside the address dialog whose view is
     * passed in. It sends only offset 0, so it fetches a single page. The local list shadows the
     * item list field and is built fresh on each call.
     */
    private void listar_entragas(View view) {
        eGridLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        rv_entrega = view.findViewById(R.id.rv_entrega);
        progress_entrega = view.findViewById(R.id.progress_entrega);
        rv_entrega.setLayoutManager(eGridLayoutManager);

        Map<String, String> params = new HashMap<>();
        params.put("crud_enderecos", "LST_ENDERECOS");
        params.put("us_codigo", dadosusuario.getString("USUARIO", ""));
        params.put("offset", "0");
        JSONObject parametros = new JSONObject(params);

        JsonObjectRequest enderecos = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-enderecos.php", parametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // The adapter is cleared first, so every response builds a new
                            // EntregaAdapter; the notify branch below is reached only if the field
                            // was set elsewhere in between.
                            entregaAdapter = null;
                            List<DadosEnderecos> list = new ArrayList<DadosEnderecos>();

                            JSONArray jsonArray = response.getJSONArray("tb_enderecos");

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject data = jsonArray.getJSONObject(i);

                                DadosEnderecos dados = new DadosEnderecos();
                                dados.setCodigo(data.getString("en_codigo"));
                                dados.setUs_codigo(data.getString("en_us_codigo"));
                                dados.setCep(data.getString("en_cep"));
                                dados.setPais(data.getString("en_pais"));
                                dados.setEstado(data.getString("en_estado"));
                                dados.setUf(data.getString("en_uf"));
                                dados.setCidade(data.getString("en_cidade"));
                                dados.setBairro(data.getString("en_bairro"));
                                dados.setRua(data.getString("en_rua"));
                                dados.setNumero(data.getString("en_numero"));
                                dados.setComplemento(data.getString("en_complemento"));
                                dados.setReferencia(data.getString("en_referencia"));
                                dados.setLongitude(data.getString("en_longitude"));
                                dados.setLatitude(data.getString("en_latitude"));
                                dados.setDatetime(data.getString("en_datetime"));

                                list.add(dados);
                            }

                            if (!list.isEmpty()) {
                                if (entregaAdapter == null) {
                                    // The adapter receives the order code, this activity, the
                                    // parsed addresses and the company data.
                                    entregaAdapter = new EntregaAdapter(pd_codigo, DetalhesPedidos.this, list, dadosEmpresas);
                                    rv_entrega.setAdapter(entregaAdapter);
                                } else {
                                    entregaAdapter.notifyDataSetChanged();
                                }
                            } else {
                                Log.e("Script", "list.isEmpty()");
                            }
                            // The local-option row is shown after any parsed response, even an
                            // empty one, so a table or counter can still be chosen.
                            ll_enderecos_local.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The spinner is hidden only on success or a parse error; the error
                        // listener leaves it visible behind the alert.
                        progress_entrega.setVisibility(View.GONE);

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert(getResources().getString(R.string.no_connection));
                    }
                });

        enderecos.setTag("tb_enderecos");
        queue.add(enderecos);
    }

    /**
     * Redraws the screen for a status code. First every section and edit icon is hidden. Sections
     * that hold data are re-shown, the menu is updated, and then the switch adds the behaviour for
     * that status. A code outside 0 to 5 gets only the reset and the data-driven sections.
     */
    private void setStatus(int status) {
        ll_cancelado_pedido.setVisibility(View.GONE);
        ll_agendamento_pedido.setVisibility(View.GONE);
        ll_cupom_pedido.setVisibility(View.GONE);
        ll_observacoes_pedido.setVisibility(View.GONE);
        ll_endereco_pedido.setVisibility(View.GONE);
        ll_pagamento_pedido.setVisibility(View.GONE);

        iv_click_agendamento.setVisibility(View.GONE);
        iv_click_cupom.setVisibility(View.GONE);
        iv_click_observacao.setVisibility(View.GONE);
        iv_click_pagamento.setVisibility(View.GONE);
        iv_click_endereco.setVisibility(View.GONE);

        if (!dadosPedidos.getAgendamento().equals("")) {
            ll_agendamento_pedido.setVisibility(View.VISIBLE);
        }

        if (!dadosPedidos.getObservacoes().equals("")) {
            ll_observacoes_pedido.setVisibility(View.VISIBLE);
        }

        if (!dadosPedidos.getRua().equals("")) {
            ll_endereco_pedido.setVisibility(View.VISIBLE);
        }

        if (!dadosPedidos.getGuiche().equals("")) {
            ll_endereco_pedido.setVisibility(View.VISIBLE);
        }

        if (dadosPedidos.getForma_pagamento() != 0) {
            ll_pagamento_pedido.setVisibility(View.VISIBLE);
        }

        // Called on every redraw so the menu follows the status; it does nothing until the menu
        // exists.
        itensDoMenu();

        switch (status) {
            case 0: //Pedido Montado

                // For status 0 all five sections are shown with their edit icons, even when empty,
                // and a click on each section opens its editing dialog.
                iv_click_agendamento.setVisibility(View.VISIBLE);
                ll_agendamento_pedido.setVisibility(View.VISIBLE);
                ll_agendamento_pedido.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_agendar();
                    }
                });

                iv_click_observacao.setVisibility(View.VISIBLE);
                ll_observacoes_pedido.setVisibility(View.VISIBLE);
                ll_observacoes_pedido.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_observacoes();
                    }
                });

                iv_click_endereco.setVisibility(View.VISIBLE);
                ll_endereco_pedido.setVisibility(View.VISIBLE);
                ll_endereco_pedido.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_endereco();
                    }
                });

                iv_click_cupom.setVisibility(View.VISIBLE);
                ll_cupom_pedido.setVisibility(View.VISIBLE);
                ll_cupom_pedido.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_cupom();
                    }
                });


                iv_click_pagamento.setVisibility(View.VISIBLE);
                ll_pagamento_pedido.setVisibility(View.VISIBLE);
                ll_pagamento_pedido.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_pagamento();
                    }
                });

                btn_confirmar.setVisibility(View.VISIBLE);
                btn_confirmar.setText(getResources().getString(R.string.finalizar_compra));
                btn_confirmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checks run in this order: minimum value, company open ("1"), a street or
                        // a table, and a payment method. The first that fails opens the matching
                        // dialog or alert. For example, a total of 30 against a minimum of 40
                        // shows the minimum formatted as currency, and only after all four pass
                        // does dialog_enviar open.
                        if (dadosPedidos.getTotal() >= dadosPedidos.getValor_minimo()) {
                            if (dadosEmpresas.getStatus().equals("1")) {
                                if (!dadosPedidos.getRua().equals("") || !dadosPedidos.getGuiche().equals("")) {
                                    if (dadosPedidos.getForma_pagamento() != 0) {

                                        dialog_enviar();

                                    } else {
                                        dialog_pagamento();
                                    }
                                } else {
                                    dialog_endereco();
                                }

                            } else {
                                alert(getResources().getString(R.string.empresa_indisponivel));
                            }
                        } else {
                            alert("Valor minimo do pedido é: " + NumberFormat.getCurrencyInstance().format(dadosPedidos.getValor_minimo()));
                        }
                    }
                });

                break;

            case 1: //Pedido Enviado (Aguardando pela empresa)

                // The three-step progress strip is shown, with no step highlighted yet.
                findViewById(R.id.include_status).setVisibility(View.VISIBLE);

                // An isproduto value of "0" swaps the second step icon for a person icon; statuses
                // 2 to 4 repeat this swap and choose service-style texts.
                if (dadosPedidos.getIsproduto().equals("0")) {
                    iv_status2.setImageResource(R.drawable.ic_person_black_24dp);
                }

                break;

            case 2: //Pedido Aceito

                findViewById(R.id.include_status).setVisibility(View.VISIBLE);
                // The first step is highlighted by tinting it with the selected colour and giving
                // it the filled circle background.
                iv_status1.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status1.setBackground(getResources().getDrawable(R.drawable.style_circle_on));

                // Cleared first, then set by whichever branch runs.
                tv_status.setText("");


                if (dadosPedidos.getIsproduto().equals("0")) {
                    iv_status2.setImageResource(R.drawable.ic_person_black_24dp);
                    tv_status.setText(getResources().getString(R.string.agendado));
                } else {
                    tv_status.setText(getResources().getString(R.string.preparando));
                }


                break;

            case 3: //Aguardando confirmação de recebimento



                // The first two steps are highlighted, and the receipt confirmation opens at once.
                // Because getPedido calls setStatus, it opens again each time an order at this
                // status is loaded.
                findViewById(R.id.include_status).setVisibility(View.VISIBLE);
                iv_status1.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status1.setBackground(getResources().getDrawable(R.drawable.style_circle_on));
                iv_status2.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status2.setBackground(getResources().getDrawable(R.drawable.style_circle_on));

                tv_status.setText("");

                if (dadosPedidos.getIsproduto().equals("0")) {
                    iv_status2.setImageResource(R.drawable.ic_person_black_24dp);
                    tv_status.setText(getResources().getString(R.string.em_atendimento));
                } else {
                    tv_status.setText(getResources().getString(R.string.enviado));
                }

                dialog_finalizar();


                // The button reopens the same confirmation for a user who dismissed the one shown
                // automatically.
                btn_confirmar.setVisibility(View.VISIBLE);
                btn_confirmar.setText(getResources().getString(R.string.confirmar_recebimento));
                btn_confirmar.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog_finalizar();
                    }
                });

                break;

            case 4://Atendimento Finalizado


                // All three steps are highlighted. Both branches set the same finished text; the
                // branches differ only in the icon swap.
                findViewById(R.id.include_status).setVisibility(View.VISIBLE);
                iv_status1.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status1.setBackground(getResources().getDrawable(R.drawable.style_circle_on));
                iv_status2.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status2.setBackground(getResources().getDrawable(R.drawable.style_circle_on));
                iv_status3.setColorFilter(ContextCompat.getColor(this, R.color.selected));
                iv_status3.setBackground(getResources().getDrawable(R.drawable.style_circle_on));
                tv_status.setText("");

                if (dadosPedidos.getIsproduto().equals("0")) {
                    iv_status2.setImageResource(R.drawable.ic_person_black_24dp);
                    tv_status.setText(getResources().getString(R.string.finalizado));
                } else {
                    tv_status.setText(getResources().getString(R.string.finalizado));
                }

                // A rating of "0" shows the button that opens dialog_nota. Any other value hides
                // the step strip and shows the stored rating and comment instead.
                if(dadosPedidos.getNota().equals("0")) {
                    btn_confirmar.setVisibility(View.VISIBLE);
                    btn_confirmar.setText(getResources().getString(R.string.avaliar_atendimento));
                    btn_confirmar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog_nota();
                        }
                    });

                }else{
                    findViewById(R.id.include_status).setVisibility(View.GONE);
                    findViewById(R.id.include_nota).setVisibility(View.VISIBLE);
                    // Integer.parseInt throws on a non-numeric rating string; getPedido has
                    // already replaced "" with "0".
                    setNota(Integer.parseInt(dadosPedidos.getNota()));
                }


                break;

            case 5: //Atendimento Cancelado


                // For a cancelled order the step strip is hidden, and the order's comment is shown
                // in the cancelled section.
                findViewById(R.id.include_status).setVisibility(View.GONE);
                ll_cancelado_pedido.setVisibility(View.VISIBLE);
                tv_cancelado_pedido.setText(dadosPedidos.getComentario());

                break;

        }
    }


    // The order may arrive before the options menu exists; each side applies the items once both are there.
    private void itensDoMenu() {
        // parseInt below would throw on a null status. This guard lets the method run from either
        // side: onCreateOptionsMenu or setStatus.
        if (menu == null || dadosPedidos.getStatus() == null) return;
        int status = Integer.parseInt(dadosPedidos.getStatus());
        // Items are only ever switched on. Search is always on, remove is added for status 0, and
        // cancel is added for status 1 or 2.
        menu.findItem(R.id.action_pesquisar).setVisible(true);
        if (status == 0) menu.findItem(R.id.action_remover).setVisible(true);
        if (status == 1 || status == 2) menu.findItem(R.id.action_cancelar).setVisible(true);
    }

    /**
     * Fills the stored rating view. The score is written as a whole number followed by ",0", the
     * comment is wrapped in quotes, and stars are filled from the first up to the score. For
     * example, 3 gives "3,0" and fills stars one to three. Values of 0 or below change nothing,
     * and values above 5 set the texts but fill no star.
     */
    private void setNota(int nota) {
        ImageView iv_nota1 = findViewById(R.id.iv_nota1);
        ImageView iv_nota2 = findViewById(R.id.iv_nota2);
        ImageView iv_nota3 = findViewById(R.id.iv_nota3);
        ImageView iv_nota4 = findViewById(R.id.iv_nota4);
        ImageView iv_nota5 = findViewById(R.id.iv_nota5);

        TextView tv_nota = findViewById(R.id.tv_nota);
        TextView tv_comentario_nota = findViewById(R.id.tv_comentario_nota);

        if (nota > 0) {
            tv_nota.setText(nota + ",0");
            tv_comentario_nota.setText("\"" + dadosPedidos.getComentario()  + "\"");
            switch (nota) {
                case 5:
                    iv_nota1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota5.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    break;
                case 4:
                    iv_nota1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota4.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    break;
                case 3:
                    iv_nota1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    break;
                case 2:
                    iv_nota1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    iv_nota2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));
                    break;
                case 1:
                    iv_nota1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_star_black_24dp));

                    break;
            }
        }

    }

    /**
     * Starts a countdown only for a non-empty schedule. It passes the current Tempo.diferenca
     * value and a step of 1000 to Cronometro, which is given tv_agendamento_pedido as its target
     * view.
     */
    private void startCronometro(String data) {
        if (!data.equals("")) {

            cronometro = new Cronometro(DetalhesPedidos.this, tv_agendamento_pedido, new Tempo().diferenca(data), 1000);
            cronometro.start();
        }
    }

    /**
     * The discount is a percentage of the items value only; freight is added in full. For example,
     * valor 100, frete 10 and desconto 15 give 15 off and a total of 95. All four texts use the
     * default locale's currency format.
     */
    private void totalCompra() {
        double valor, frete, desconto, total;
        valor = dadosPedidos.getTotal();
        frete = dadosPedidos.getFrete();
        desconto = (valor * dadosPedidos.getDesconto()) / 100;
        total = (valor + frete) - desconto;

        tv_valor_pedido.setText(getResources().getString(R.string.pedido_valor) + "  " + NumberFormat.getCurrencyInstance().format(valor));
        tv_frete_pedido.setText(getResources().getString(R.string.pedido_frete) + "  " + NumberFormat.getCurrencyInstance().format(frete));
        tv_desconto_pedido.setText(getResources().getString(R.string.pedido_cupom) + "  (-" + NumberFormat.getCurrencyInstance().format(desconto) + ")");
        tv_total_pedido.setText(getResources().getString(R.string.pedido_total) + "  " + NumberFormat.getCurrencyInstance().format(total));
    }

    /**
     * Posts VIS_PEDIDO using the code the server returned. Success raises both refresh flags;
     * failures are ignored and nothing is shown.
     */
    private void visualizado() {
        Map<String, String> params = new HashMap<>();
        params.put("crud_pedidos", "VIS_PEDIDO");
        params.put("pd_codigo", dadosPedidos.getCodigo());
        JSONObject parametros = new JSONObject(params);

        JsonObjectRequest visualizada = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        atualizarPedidos = true;
                        atualizarContador = true;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        visualizada.setTag("resultado");
        queue.add(visualizada);
    }


    /**
     * Labels the rating as it changes. It writes the raw value first, and the switch then replaces
     * it by the label for the truncated rating: 3.5 becomes 3 and shows the "bom" text. Zero, or
     * any value outside 1 to 5, clears the label.
     */
    private void changeRating() {
        rb_avaliacao.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                tv_avaliacao.setText(String.valueOf(v));
                switch ((int) ratingBar.getRating()) {
                    case 1:
                        tv_avaliacao.setText(getResources().getText(R.string.muito_ruim));
                        break;
                    case 2:
                        tv_avaliacao.setText(getResources().getText(R.string.precisa_melhar));
                        break;
                    case 3:
                        tv_avaliacao.setText(getResources().getText(R.string.bom));
                        break;
                    case 4:
                        tv_avaliacao.setText(getResources().getText(R.string.otimo));
                        break;
                    case 5:
                        tv_avaliacao.setText(getResources().getText(R.string.impressionante));
                        break;
                    default:
                        tv_avaliacao.setText("");
                        break;
                }
            }

        });
    }


    /**
     * Offers to contact the company instead of cancelling through the server. "Sim" opens an
     * ACTION_VIEW link built from the company phone with every "+" removed, and "Não" closes the
     * dialog through alerta.
     */
    private void dialog_cancelar() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.cancelar));
        dialog.setMessage("Deseja entrar em contato com \"" + dadosPedidos.getNome() + "\" para cancelar o seu pedido ?");

        dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent whats = new Intent(Intent.ACTION_VIEW);
                whats.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + dadosEmpresas.getCelular().replace("+", "")));
                startActivity(whats);
            }
        });

        dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }


    /**
     * Asks for confirmation, then posts RMV_PEDIDOS for pd_codigo. On success the activity
     * finishes and shows a toast; this path calls finish without setResult, so the refresh flags
     * are not passed back.
     */
    private void dialog_remover() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.remover));
        dialog.setMessage("Deseja remover o pedido \"" + dadosPedidos.getNome() + "\" ?");

        dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "RMV_PEDIDOS");
                params.put("pd_codigo", pd_codigo);
                JSONObject parametros = new JSONObject(params);


                JsonObjectRequest remover = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {

                                finish();
                                Toast.makeText(DetalhesPedidos.this, "Removido", Toast.LENGTH_SHORT).show();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });

                remover.setTag("resultado");
                queue.add(remover);
            }
        });

        dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * After confirmation, posts ENV_PEDIDO. On success the item list is emptied and getPedido
     * reloads the order, so setStatus redraws for the new status and listar_itens starts again
     * from offset 0.
     */
    private void dialog_enviar() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.enviar_atendimento));
        dialog.setMessage("Deseja realizar o pedido para \"" + dadosPedidos.getNome() + "\" ?");
        dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "ENV_PEDIDO");
                params.put("pd_codigo", pd_codigo);
                JSONObject parametros = new JSONObject(params);

                JsonObjectRequest enviar = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("Script", "enviou:" + response);
                                // The pending page is cancelled first so a late response cannot
                                // append old rows after the clear.
                                queue.cancelAll("tb_itens");
                                offset = 0;
                                // listar_itens only appends, so without this clear, the reload
                                // triggered through getPedido would repeat every item already
                                // shown.
                                list.clear();
                                if (itensAdapter != null) itensAdapter.notifyDataSetChanged();
                                gridLayoutManager.removeAllViews();
                                itensAdapter = null;
                                recyclerView.removeAllViews();

                                getPedido();

                                btn_confirmar.setVisibility(View.GONE);
                                atualizarPedidos = true;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });

                enviar.setTag("resultado");
                queue.add(enviar);
            }
        });
        dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Confirms receipt. "Sim" sets status "4" locally and redraws before the server answers, then
     * posts FIM_PEDIDO. Success raises the refresh flag and opens the rating dialog; on failure
     * the local status stays at 4 and only the alert appears.
     */
    private void dialog_finalizar() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getText(R.string.confirmar_atendimento));
        dialog.setMessage("Deseja confirmar o recebimento do pedido de \"" + dadosPedidos.getNome() + "\" ?");

        dialog.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

                dadosPedidos.setStatus("4");
                setStatus(Integer.parseInt(dadosPedidos.getStatus()));

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "FIM_PEDIDO");
                params.put("pd_codigo", pd_codigo);
                JSONObject parametros = new JSONObject(params);

                JsonObjectRequest finalizar = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                Log.e("Script", "finalizar:" + response);
                                atualizarPedidos = true;
                                dialog_nota();
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });

                finalizar.setTag("resultado");
                queue.add(finalizar);
            }
        });
        dialog.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Builds the rating dialog and wires the live label. "Avaliar" sends the score and comment
     * only when the comment is not empty. On success it shows the stored rating view and hides the
     * action button.
     */
    private void dialog_nota() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_avaliar, null);
        dialog.setView(view);

        rb_avaliacao = view.findViewById(R.id.rb_avaliacao);
        tv_avaliacao = view.findViewById(R.id.tv_avaliacao);
        et_avaliacao = view.findViewById(R.id.et_avaliacao);

        changeRating();

        dialog.setPositiveButton("Avaliar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                if (!et_avaliacao.getText().toString().equals("")) {

                    Map<String, String> params = new HashMap<>();
                    params.put("crud_pedidos", "NTA_PEDIDO");
                    params.put("pd_codigo", dadosPedidos.getCodigo());
                    // The rating is truncated to an int before sending; 4.5 stars is sent as "4".
                    params.put("pd_nota", "" + (int) rb_avaliacao.getRating());
                    params.put("pd_comentario", et_avaliacao.getText().toString());

                    JSONObject parametros = new JSONObject(params);

                    JsonObjectRequest nota = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    atualizarPedidos = true;
                                    findViewById(R.id.include_status).setVisibility(View.GONE);
                                    findViewById(R.id.include_nota).setVisibility(View.VISIBLE);

                                    // The model takes the typed comment only after the server
                                    // accepts it, and setNota reads it from there to fill the
                                    // quoted text.
                                    dadosPedidos.setComentario(et_avaliacao.getText().toString());
                                    setNota((int) rb_avaliacao.getRating());

                                    btn_confirmar.setVisibility(View.GONE);
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Builds its own local dialog, separate from alert and the
                                    // alerta field, adding a title; OK or cancel also hides the
                                    // item spinner.
                                    AlertDialog alerta = new AlertDialog.Builder(DetalhesPedidos.this).create();
                                    alerta.setTitle(getResources().getString(R.string.falha_na_conection));
                                    alerta.setMessage(getResources().getString(R.string.no_connection));
                                    alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    progressBar.setVisibility(View.GONE);
                                                    dialog.dismiss();
                                                }
                                            });
                                    alerta.setOnCancelListener(new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialog) {
                                            progressBar.setVisibility(View.GONE);
                                        }
                                    });
                                    alerta.show();
                                }
                            });

                    nota.setTag("resultado");
                    queue.add(nota);

                } else {
                    // With an empty comment nothing is sent; only the field background turns red.
                    et_avaliacao.setBackgroundColor(getResources().getColor(R.color.red_light));
                }
            }
        });


        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }


    /**
     * Edits the schedule with separate date and time pickers whose results are shown on two
     * buttons. The pickers start from the stored schedule, or from the current time when none is
     * stored. Confirming converts the two button texts and sends them as AGN_PEDIDO.
     */
    private void dialog_agendar() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_agendamento, null);
        dialog.setView(view);

        final Button bt_agendamento_data = view.findViewById(R.id.bt_agendamento_data);
        final Button bt_agendamento_horas = view.findViewById(R.id.bt_agendamento_horas);

        Calendar data = Calendar.getInstance();
        // The empty string and the all-zero date text both count as no schedule, and the calendar
        // stays at the current time.
        if (!dadosPedidos.getAgendamento().equals("") && !dadosPedidos.getAgendamento().equals("0000-00-00 00:00:00") && dadosPedidos.getAgendamento() != null) {
            data.setTime(new Tempo().converteStringToDateUTC(dadosPedidos.getAgendamento()));
        }

        dia = data.get(Calendar.DAY_OF_MONTH);
        // Calendar.MONTH counts from 0, so 1 is added for display; the date picker below gets mes
        // - 1 back.
        mes = data.get(Calendar.MONTH) + 1;
        ano = data.get(Calendar.YEAR);
        hora = data.get(Calendar.HOUR_OF_DAY);
        min = data.get(Calendar.MINUTE);

        // Pads single digits to two characters; day 5 becomes "05", giving a date such as
        // "05/03/2024".
        if (dia < 10) {
            iDia = "0" + dia;
        } else {
            iDia = dia + "";
        }

        if (mes < 10) {
            iMes = "0" + mes;
        } else {
            iMes = mes + "";
        }

        if (hora < 10) {
            iHora = "0" + hora;
        } else {
            iHora = hora + "";
        }

        if (min < 10) {
            iMin = "0" + min;
        } else {
            iMin = min + "";
        }

        bt_agendamento_data.setText(iDia + "/" + iMes + "/" + ano);
        bt_agendamento_horas.setText(iHora + ":" + iMin);

        bt_agendamento_data.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog.OnDateSetListener listener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int dayofmonth) {
                        ano = year;
                        mes = month + 1;
                        dia = dayofmonth;

                        if (dia < 10) {
                            iDia = "0" + dia;
                        } else {
                            iDia = dia + "";
                        }

                        if (mes < 10) {
                            iMes = "0" + mes;
                        } else {
                            iMes = mes + "";
                        }

                        bt_agendamento_data.setText(iDia + "/" + iMes + "/" + ano);
                    }
                };

                // The picker opens on the currently chosen date, with the month converted back to
                // its 0-based form.
                new DatePickerDialog(dialog.getContext(), listener, ano, mes - 1, dia).show();

            }
        });

        bt_agendamento_horas.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TimePickerDialog.OnTimeSetListener listener = new TimePickerDialog.OnTimeSetListener() {
                    public void onTimeSet(TimePicker view, int hourofday, int minute) {
                        hora = hourofday;
                        min = minute;
                        if (hora < 10) {
                            iHora = "0" + hora;
                        } else {
                            iHora = hora + "";
                        }

                        if (min < 10) {
                            iMin = "0" + min;
                        } else {
                            iMin = min + "";
                        }
                        bt_agendamento_horas.setText(iHora + ":" + iMin);

                    }
                };

                // The time picker uses 24-hour mode, matching the HH:mm text written on the
                // button.
                new TimePickerDialog(dialog.getContext(), listener, hora, min, true).show();
            }
        });

        dialog.setPositiveButton(getResources().getText(R.string.confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The button texts are joined as "dd/MM/yyyy HH:mm" and passed to
                // Tempo.converterUTC; changing how the buttons are labelled changes this input.
                String agendamento = new Tempo().converterUTC(bt_agendamento_data.getText() + " " + bt_agendamento_horas.getText());

                // The model is updated before the request, so it holds the new schedule even if
                // the request fails.
                dadosPedidos.setAgendamento(agendamento);

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "AGN_PEDIDO");
                params.put("pd_codigo", dadosPedidos.getCodigo());
                params.put("pd_agendamento", agendamento);
                JSONObject parametros = new JSONObject(params);

                JsonObjectRequest agenda = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                tv_agendamento_pedido.setAlpha(1);
                                // Success shows the formatted date, even at a status that would
                                // show a countdown when the order is reloaded.
                                tv_agendamento_pedido.setText(new Tempo().formatar_tempo2(dadosPedidos.getAgendamento()));
                                atualizarPedidos = true;
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });
                agenda.setTag("resultado");
                queue.add(agenda);

                alerta.cancel();
            }
        });

        dialog.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Edits the observations with a prefilled field. Confirming stores the text in the model,
     * posts OBS_PEDIDO, and closes at once. On success an empty text brings back the
     * half-transparent placeholder, and any other text is shown in full.
     */
    private void dialog_observacoes() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_observacoes, null);
        dialog.setView(view);
        final EditText ed_observacoes_pedidos = view.findViewById(R.id.ed_observacoes_pedidos);
        ed_observacoes_pedidos.setText(dadosPedidos.getObservacoes());

        dialog.setPositiveButton(getResources().getText(R.string.confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                dadosPedidos.setObservacoes(ed_observacoes_pedidos.getText().toString());

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "OBS_PEDIDO");
                params.put("pd_codigo", dadosPedidos.getCodigo());
                params.put("pd_observacoes", ed_observacoes_pedidos.getText().toString());
                JSONObject parametros = new JSONObject(params);

                JsonObjectRequest observacoes = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                if (dadosPedidos.getObservacoes().equals("")) {
                                    tv_observacoes_pedido.setAlpha(0.5f);
                                    tv_observacoes_pedido.setText(getResources().getString(R.string.digite_observacao));

                                } else {
                                    tv_observacoes_pedido.setAlpha(1);
                                    tv_observacoes_pedido.setText(dadosPedidos.getObservacoes());
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });
                observacoes.setTag("resultado");
                queue.add(observacoes);

                alerta.dismiss();
            }
        });

        dialog.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.dismiss();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Applies a coupon through CPM_PEDIDO, sending the company code as well. For each response
     * row, an empty "result" means the coupon was accepted: the server's discount and code are
     * stored and the totals recomputed. Any other result shows the no-coupon alert.
     */
    private void dialog_cupom() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_cupom, null);
        dialog.setView(view);
        final EditText ed_cupom_pedidos = view.findViewById(R.id.ed_cupom_pedidos);
        ed_cupom_pedidos.setText(dadosPedidos.getCupom());

        dialog.setPositiveButton(getResources().getText(R.string.confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

                // The typed code is stored before the reply, so it stays in the model even when
                // the server rejects it.
                dadosPedidos.setCupom(ed_cupom_pedidos.getText().toString());

                Map<String, String> params = new HashMap<>();
                params.put("crud_pedidos", "CPM_PEDIDO");
                params.put("pd_codigo", dadosPedidos.getCodigo());
                params.put("em_codigo", dadosEmpresas.getCodigo());
                params.put("pd_cupom", ed_cupom_pedidos.getText().toString());

                JSONObject parametros = new JSONObject(params);

                JsonObjectRequest cupom = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                // Unlike the other handlers this catches every Exception, so a bad
                                // pd_desconto number is logged rather than thrown.
                                try {
                                    JSONArray resposta = response.getJSONArray("tb_pedidos");

                                    for (int i = 0; i < resposta.length(); i++) {
                                        JSONObject data = resposta.getJSONObject(i);

                                        if (data.getString("result").equals("")) {

                                            dadosPedidos.setDesconto(Double.parseDouble(data.getString("pd_desconto").equals("") ? "0" : data.getString("pd_desconto")));
                                            dadosPedidos.setCupom(data.getString("pd_cupom"));

                                            if (dadosPedidos.getCupom().equals("")) {
                                                tv_cupom_pedido.setAlpha(0.5f);
                                                tv_cupom_pedido.setText(getResources().getString(R.string.digite_cumpo));
                                            } else {
                                                tv_cupom_pedido.setAlpha(1);
                                                tv_cupom_pedido.setText(dadosPedidos.getCupom());
                                            }
                                            atualizarPedidos = true;
                                            ed_cupom_pedidos.setText("");

                                            totalCompra();
                                        } else {
                                            alert(getResources().getString(R.string.no_cupom));
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.e("Script", "erro cupom:" + e);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                alert(getResources().getString(R.string.no_connection));
                            }
                        });

                cupom.setTag("resultado");
                queue.add(cupom);

                alerta.dismiss();
            }
        });

        dialog.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.dismiss();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Opens the delivery choice. The local row switches to the table or counter dialog. Saved
     * addresses are listed only when the company offers home delivery; otherwise the spinner is
     * hidden and only the local option remains. The dialog has no buttons of its own.
     */
    private void dialog_endereco() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.selecionar_endereco));
        View view = getLayoutInflater().inflate(R.layout.dialog_enderecos, null);

        dialog.setView(view);
        ll_enderecos_local = view.findViewById(R.id.ll_enderecos_local);
        ll_enderecos_local.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                alerta.dismiss();
                dialog_guiche();
            }
        });
        if (dadosEmpresas.isAtdDomiciliar()) {
            listar_entragas(view);
        } else {
            progress_entrega = view.findViewById(R.id.progress_entrega);
            progress_entrega.setVisibility(View.GONE);
        }

        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Two choices: cash (index 0) moves on to dialog_troco, which sends the payment itself. Card
     * (index 1) sets code 2 and posts PGR_PEDIDO at once, sending whatever troco value the model
     * already holds.
     */
    private void dialog_pagamento() {

        CharSequence[] items = {getResources().getString(R.string.dinheiro), getResources().getString(R.string.cartao)};
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(getResources().getString(R.string.forma_pagamento));
        dialog.setItems(items, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int item) {

                switch (item) {
                    case 0:
                        alerta.cancel();
                        dialog_troco();
                        break;
                    case 1:

                        dadosPedidos.setForma_pagamento(2);
                        Map<String, String> params = new HashMap<>();
                        params.put("crud_pedidos", "PGR_PEDIDO");
                        params.put("pd_codigo", pd_codigo);
                        params.put("pd_forma_pagamento", dadosPedidos.getForma_pagamento() + "");
                        params.put("pd_troco", dadosPedidos.getTroco() + "");
                        JSONObject parametros = new JSONObject(params);

                        JsonObjectRequest pagamento = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        tv_pagamento_pedido.setAlpha(1);
                                        tv_pagamento_pedido.setText(getResources().getString(R.string.cartao));
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        alert(getResources().getString(R.string.no_connection));
                                    }
                                });
                        pagamento.setTag("resultado");
                        queue.add(pagamento);
                        alerta.cancel();
                        break;

                }
            }
        });
        alerta = dialog.create();
        alerta.show();
    }


    /**
     * Asks for the change amount. A non-empty value sets payment code 1 and is parsed with
     * Double.valueOf; text that is not a number throws NumberFormatException here. An empty field
     * sends nothing and turns red.
     */
    private void dialog_troco() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_troco, null);
        dialog.setView(view);
        final EditText ed_troco = view.findViewById(R.id.ed_troco);
        dialog.setPositiveButton(getResources().getText(R.string.confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!ed_troco.getText().toString().equals("")) {
                    dadosPedidos.setForma_pagamento(1);
                    dadosPedidos.setTroco(Double.valueOf(ed_troco.getText().toString()));

                    Map<String, String> params = new HashMap<>();
                    params.put("crud_pedidos", "PGR_PEDIDO");
                    params.put("pd_codigo", pd_codigo);
                    params.put("pd_forma_pagamento", dadosPedidos.getForma_pagamento() + "");
                    params.put("pd_troco", dadosPedidos.getTroco() + "");
                    JSONObject parametros = new JSONObject(params);

                    JsonObjectRequest pagamento = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    tv_pagamento_pedido.setAlpha(1);
                                    tv_pagamento_pedido.setText(getResources().getString(R.string.dinheiro) + "\nTroco para "
                                            + NumberFormat.getCurrencyInstance().format(dadosPedidos.getTroco()));
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    alert(getResources().getString(R.string.no_connection));
                                }
                            });

                    pagamento.setTag("resultado");
                    queue.add(pagamento);
                    alerta.cancel();
                } else {
                    ed_troco.setBackgroundColor(getResources().getColor(R.color.red_light));
                }
            }
        });

        dialog.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Records a table or counter instead of a street address. EDT_PEDIDO is sent with every
     * address, coordinate, distance and fee field empty and only pd_guiche filled. Locally only
     * the guiche value changes; the model's street fields keep their old values.
     */
    private void dialog_guiche() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        View view = getLayoutInflater().inflate(R.layout.dialog_guiche, null);
        dialog.setView(view);
        final EditText ed_guiche = view.findViewById(R.id.ed_guiche);
        dialog.setPositiveButton(getResources().getText(R.string.confirmar), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                if (!ed_guiche.getText().toString().equals("")) {
                    dadosPedidos.setGuiche(ed_guiche.getText().toString());

                    Map<String, String> params = new HashMap<>();
                    params.put("crud_pedidos", "EDT_PEDIDO");
                    params.put("pd_codigo", pd_codigo);
                    params.put("pd_cep", "");
                    params.put("pd_estado", "");
                    params.put("pd_cidade", "");
                    params.put("pd_bairro", "");
                    params.put("pd_rua", "");
                    params.put("pd_numero", "");
                    params.put("pd_complemento", "");
                    params.put("pd_referencia", "");
                    params.put("pd_guiche", dadosPedidos.getGuiche());
                    params.put("pd_latitude", "");
                    params.put("pd_longitude", "");
                    params.put("pd_distancia", "");
                    params.put("pd_taxa", "");

                    JSONObject parametros = new JSONObject(params);

                    JsonObjectRequest guiche = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-pedidos.php", parametros,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    tv_endereco_pedido.setAlpha(1);
                                    tv_endereco_pedido.setText("Mesa/Guichê: " + dadosPedidos.getGuiche());
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    alert(getResources().getString(R.string.no_connection));
                                }
                            });
                    guiche.setTag("resultado");
                    queue.add(guiche);

                    alerta.cancel();
                } else {
                    ed_guiche.setBackgroundColor(getResources().getColor(R.color.red_light));
                }
            }
        });

        dialog.setNegativeButton(getResources().getText(R.string.cancelar), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = dialog.create();
        alerta.show();
    }

    /**
     * Puts each raised refresh flag into the result intent before closing, the same way the home
     * arrow does.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (atualizarPedidos) {
            intent.putExtra("ATUALIZAR_COMENTARIOS", true);
        }

        if (atualizarContador) {
            intent.putExtra("ATUALIZAR_CONTADOR", true);
        }

        setResult(Activity.RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Stores the menu and applies the status items, since the order may already have loaded. The
     * search view reloads items for a submitted term, and clearing the text reloads the full list.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pedidos, menu);
        this.menu = menu;
        itensDoMenu();
        SearchView searchView = (SearchView) menu.findItem(R.id.action_pesquisar).getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String txtPesquisa) {

                // The same reset as after sending: cancel the pending page, empty the list, and
                // drop the adapter, so the next listar_itens starts at offset 0 with only matching
                // rows.
                queue.cancelAll("tb_itens");
                offset = 0;
                list.clear();
                if (itensAdapter != null) itensAdapter.notifyDataSetChanged();
                gridLayoutManager.removeAllViews();
                itensAdapter = null;
                recyclerView.removeAllViews();

                pesquisa = txtPesquisa;
                listar_itens();
                loadMore();

                return true;
            }

            @Override
            public boolean onQueryTextChange(String txtPesquisa) {

                // Only an empty query reloads; typing other text waits for submit. Returning false
                // leaves the SearchView's own handling in place.
                if (txtPesquisa.equals("")) {
                    queue.cancelAll("tb_itens");
                    offset = 0;
                    list.clear();
                    if (itensAdapter != null) itensAdapter.notifyDataSetChanged();
                    gridLayoutManager.removeAllViews();
                    itensAdapter = null;
                    recyclerView.removeAllViews();

                    pesquisa = "";
                    listar_itens();
                    loadMore();
                }
                return false;
            }
        });
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancel and remove open their confirmations; home returns the refresh flags as back does.
     * Every item, handled or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_cancelar:

                dialog_cancelar();

                break;
            case R.id.action_remover:

                dialog_remover();

                break;
            case android.R.id.home:
                Intent intent = new Intent();
                if (atualizarPedidos) {
                    intent.putExtra("ATUALIZAR_COMENTARIOS", true);
                }

                if (atualizarContador) {
                    intent.putExtra("ATUALIZAR_CONTADOR", true);
                }

                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
        }
        return true;
    }


    /**
     * Shows a plain message in a new dialog that is not stored in alerta, so it does not replace
     * the dialog that field refers to. Its OK button also hides the item spinner, which is how a
     * failed item load clears it.
     */
    public void alert(String msg) {
        AlertDialog alerta = new AlertDialog.Builder(DetalhesPedidos.this).create();
        alerta.setMessage(msg);
        alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
        alerta.show();
    }

}
