/*
 * Shows the user's orders in a paged vertical list that it fetches from a web service with Volley
 * POST requests. listar_pedidos builds each request from shared state: offset, the search text
 * pesquisa and the selected tab tabSelect. Its response appends rows to list and creates the
 * adapter on the first non-empty page. Pull-to-refresh, a tab change, a search and a result from a
 * child screen all reset offset, list and adapter, then call listar_pedidos and loadMore.
 * atualizarContador is handed back to the calling screen as a result extra when this one closes.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SearchView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.PedidosAdapter;
import app.selrirex.Codes.Tempo;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosPedidos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PedidosActivity extends AppCompatActivity {

    private RequestQueue queue;
    private SharedPreferences dadosusuario;

    private RecyclerView recyclerView;
    private TabLayout tabLayout;
    private GridLayoutManager gridLayoutManager;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private PedidosAdapter pedidosAdapter;

    /**
     * The same instance is passed to every new PedidosAdapter and is only cleared and refilled,
     * never reassigned. Pages therefore accumulate here across requests until the next reset.
     */
    private List<DadosPedidos> list = new ArrayList<>();
    /**
     * Number of rows already loaded, sent to the server as the paging offset. 0 asks for the first
     * page; after 15 rows are shown, loadMore sets it to 15 for the next request.
     */
    private int offset = 0;
    /**
     * Empty means no search. Any non-empty value selects PSQ_PEDIDOS whatever tab is selected.
     */
    private String pesquisa = "";
    /**
     * Tab position: 0 selects LST_PEDIDOS, any other position selects HST_PEDIDOS.
     */
    private int tabSelect = 0;
    /**
     * Once set to true, nothing in this class sets it back to false. It is returned as the
     * ATUALIZAR_CONTADOR extra when the user leaves through back or home.
     */
    private boolean atualizarContador = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pedidos);
        // The USUARIO entry is read again on every request and sent as us_codigo, falling back to
        // an empty string.
        dadosusuario = getSharedPreferences("DADOSUSUARIO",Context.MODE_PRIVATE);
        queue = Volley.newRequestQueue(this);
        tabLayout = findViewById(R.id.tabs_pedidos);
        recyclerView = findViewById(R.id.rv_pedidos);
        progressBar = findViewById(R.id.progress_pedidos);
        gridLayoutManager = new GridLayoutManager(this,1,GridLayoutManager.VERTICAL,false);
        recyclerView.setLayoutManager(gridLayoutManager);
        swipeRefreshLayout = findViewById(R.id.swipe_pedidos);

        // offset, list and adapter are reset before the request so the response builds a fresh
        // adapter from the first page. A page request still pending is cancelled, and the attached
        // adapter is told that its list is empty. Tab changes, search and onActivityResult repeat
        // this sequence.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            queue.cancelAll("tb_pedidos");
            offset = 0;
            list.clear();
            if (pedidosAdapter != null) pedidosAdapter.notifyDataSetChanged();
            gridLayoutManager.removeAllViews();
            pedidosAdapter = null;
            recyclerView.removeAllViews();
            listar_pedidos();
            loadMore();
        });

        // Connectivity is checked only here at start-up. When offline, no request is made; the
        // spinner is hidden and the no-connection message and view are shown instead.
        if(new TestConection(PedidosActivity.this).isConected()){
            listar_pedidos();
            loadMore();
        }else{
            progressBar.setVisibility(View.GONE);
            alert(getResources().getString(R.string.no_connection));
            findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
        }

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // tabSelect is stored before listar_pedidos runs so that the new request picks the
                // listing for the chosen tab.
                tabSelect = tab.getPosition();
                queue.cancelAll("tb_pedidos");
                offset = 0;
                list.clear();
                if (pedidosAdapter != null) pedidosAdapter.notifyDataSetChanged();
                gridLayoutManager.removeAllViews();
                pedidosAdapter = null;
                listar_pedidos();
                loadMore();
            }

            @Override public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        Toolbar toolbar = findViewById(R.id.toolbar_pedidos);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onRestart() {
        // If the launch intent still carries ATUALIZAR_COMENTARIOS when the screen comes back from
        // stopped, the activity is rebuilt so that onCreate loads the list again.
        if (getIntent().getBooleanExtra("ATUALIZAR_COMENTARIOS", false)) recreate();
        super.onRestart();
    }

    @Override
    protected void onResume() {
        // The extra is consumed once: the flag is set and the extra removed, so later resumes do
        // not see it again.
        if (getIntent().getBooleanExtra("ATUALIZAR_COMENTARIOS", false)) {
            atualizarContador = true;
            getIntent().removeExtra("ATUALIZAR_COMENTARIOS");
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Volley does not deliver responses for cancelled requests, so no listener here runs
        // against a destroyed activity.
        if(queue != null) queue.cancelAll("tb_pedidos");
    }

    @SuppressWarnings("ConstantConditions")
    public void listar_pedidos(){

        // Every request, including next-page loads, shows the spinner and hides both info views
        // until its response or error arrives.
        progressBar.setVisibility(View.VISIBLE);
        findViewById(R.id.info_connection).setVisibility(View.GONE);
        findViewById(R.id.info_pedidos).setVisibility(View.GONE);

       Map<String,String> p = null;

        if (pesquisa.equals("")) {
            if (tabSelect == 0) {

                p = new HashMap<>();
                p.put("crud_pedidos", "LST_PEDIDOS");
                p.put("us_codigo", dadosusuario.getString("USUARIO", ""));
                p.put("offset", offset + "");
            } else {

                p = new HashMap<>();
                p.put("crud_pedidos", "HST_PEDIDOS");
                p.put("us_codigo", dadosusuario.getString("USUARIO", ""));
                p.put("offset", offset + "");
            }
        }
        else{

            p = new HashMap<>();
            p.put("crud_pedidos","PSQ_PEDIDOS");
            p.put("pesquisa",pesquisa);
            p.put("us_codigo",dadosusuario.getString("USUARIO",""));
            p.put("offset",offset + "");
        }

        // The map becomes the JSON body of the POST, with offset already turned into a string by
        // the concatenation.
        JSONObject params = new JSONObject(p);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST
                , Servidor.url() + "webservice/v1/crud-pedidos.php"
                , params
                , new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try{
                    // A missing key or array throws JSONException, which is caught below. Rows
                    // parsed before the failing one stay in list, but the adapter is neither
                    // created nor notified for them.
                    JSONArray jsonArray = response.getJSONArray("tb_pedidos");

                    for (int i=0; i< jsonArray.length();i++){

                        JSONObject obj = jsonArray.getJSONObject(i);

                        DadosPedidos d = new DadosPedidos();
                        d.setCodigo(obj.getString("pd_codigo"));

                        d.setCd_usuario(obj.getString("pd_us_codigo"));
                        d.setCd_empresa(obj.getString("pd_em_codigo"));
                        d.setNota(obj.getString("pd_nota"));
                        d.setStatus(obj.getString("pd_status"));
                        d.setIsproduto(obj.getString("pd_isproduto"));
                        d.setVisualizada(obj.getString("pd_visualizada"));

                        d.setImagem(obj.getString("em_imagem"));
                        d.setNome(obj.getString("em_nome"));
                        d.setCelular(obj.getString("em_celular"));

                        // An empty total becomes 0.0. Any other text must parse as a double, e.g.
                        // "12.50" gives 12.5.
                        if (obj.getString("total").equals("")) d.setTotal(Double.parseDouble("0"));
                        else d.setTotal(Double.parseDouble(obj.getString("total")));
                        d.setDatetime(new Tempo().formatar_tempo(obj.getString("pd_datetime")));


                        list.add(d);

                    }

                    // Because list holds all pages, the empty-state view appears only when nothing
                    // at all has loaded. An empty later page keeps the rows already shown.
                    if(!list.isEmpty()){
                        // pedidosAdapter is null after every reset, so the first non-empty
                        // response after a reset attaches a new adapter. Later pages only notify
                        // it.
                        if(pedidosAdapter == null) {
                            pedidosAdapter = new PedidosAdapter(PedidosActivity.this, list);
                            recyclerView.setAdapter(pedidosAdapter);
                        }
                        else pedidosAdapter.notifyDataSetChanged();
                    }
                    else{
                        findViewById(R.id.info_pedidos).setVisibility(View.VISIBLE);
                    }

                }catch (JSONException e) {
                    e.printStackTrace();
                }

                // The refresh indicator and spinner stop whether parsing succeeded or threw.
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
            }
        },new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The spinner stays visible on error until the user presses OK in the alert, whose
                // button hides it.
                swipeRefreshLayout.setRefreshing(false);
                alert(getResources().getString(R.string.no_connection));
                findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
            }
        });

        // The tag lets onDestroy and each list reset cancel this screen's pending requests.
        jsonObjectRequest.setTag("tb_pedidos");
        queue.add(jsonObjectRequest);
    }

    /**
     * Gate for paging: a drag sets it, and requesting a page clears it, so each drag that reaches
     * the end triggers at most one request.
     */
    private boolean loadMore;
    // Loads the next page once the user drags the list down to its end
    private void loadMore(){
        // Removing earlier listeners first keeps repeated calls after each reset from stacking
        // listeners that would each request the same page.
        recyclerView.clearOnScrollListeners();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) loadMore = true;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls count, and canScrollVertically(1) returning false means
                // the list is at its bottom.
                if (dy > 0){
                    if (!recyclerView.canScrollVertically(1) && loadMore){
                        loadMore = false;
                        // The item count is the number of rows already shown, so the server
                        // continues right after them.
                        offset = gridLayoutManager.getItemCount();
                        listar_pedidos();
                    }
                }
            }
        });
    }


    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        // The extra is added only when the flag is set; the result is RESULT_OK in either case.
        if (atualizarContador) intent.putExtra("ATUALIZAR_CONTADOR", true);
        setResult(RESULT_OK,intent);
        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK result for request code 1 is handled. The list reload and the counter
        // flag are driven by separate extras and can both happen.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data.getBooleanExtra("ATUALIZAR_COMENTARIOS", false)) {
                queue.cancelAll("tb_pedidos");
                offset = 0;
                list.clear();
                if (pedidosAdapter != null) pedidosAdapter.notifyDataSetChanged();
                gridLayoutManager.removeAllViews();
                pedidosAdapter = null;
                recyclerView.removeAllViews();
                listar_pedidos();
                loadMore();
            }
            // This only ever sets the flag to true, so a later result without the extra keeps an
            // earlier true.
            if (data.getBooleanExtra("ATUALIZAR_CONTADOR", false)) atualizarContador = true;
        }
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.action_search).getActionView();

        // Submitting a query resets paging like a refresh, then lists search results. Clearing the
        // text returns to the tab listing.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                queue.cancelAll("tb_pedidos");
                offset = 0;
                list.clear();
                if (pedidosAdapter != null) pedidosAdapter.notifyDataSetChanged();
                gridLayoutManager.removeAllViews();
                pedidosAdapter = null;
                recyclerView.removeAllViews();
                // The query is stored after the reset and before listar_pedidos so the request
                // uses PSQ_PEDIDOS from offset 0.
                pesquisa = query;
                listar_pedidos();
                loadMore();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Only an emptied field triggers a reload. Returning false for other text means
                // typing alone sends no request.
                if (newText.equals("")) {
                    queue.cancelAll("tb_pedidos");
                    offset = 0;
                    list.clear();
                    if (pedidosAdapter != null) pedidosAdapter.notifyDataSetChanged();
                    gridLayoutManager.removeAllViews();
                    pedidosAdapter = null;
                    recyclerView.removeAllViews();
                    pesquisa = "";
                    listar_pedidos();
                    loadMore();
                    return true;
                }
                return false;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up button returns the same result as onBackPressed before finishing.
        if (item.getItemId() == android.R.id.home){
            Intent intent = new Intent();
            if (atualizarContador) intent.putExtra("ATUALIZAR_CONTADOR", true);
            setResult(RESULT_OK,intent);
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Takes a View so it can serve as a click handler. Recreating the activity runs onCreate
     * again, including the connectivity check and first-page load.
     */
    public void atualizar(View v){ recreate(); }

    public void alert(String msg){
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage(msg);
        // The neutral OK button also hides the spinner, which the error path leaves visible.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                (dialog, which) -> {
                    progressBar.setVisibility(View.GONE);
                    dialog.dismiss();
                });
        alertDialog.show();
    }

}
