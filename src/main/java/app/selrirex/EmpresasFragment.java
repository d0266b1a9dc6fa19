/*
 * Loads store categories and a paged list of stores near the user's saved position from the web
 * service, and shows them in two lists inside one scroll view. carregar checks the connection and
 * a saved address, then sends the category request and the first store page and installs the
 * end-of-scroll listener. Each later page is requested with offset set to the number of stores
 * already shown, and its stores are appended to the same list. The carregando flag blocks a new
 * page request while one is pending, and swipe-to-refresh clears the list, adapter and offset
 * before calling carregar again.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.CategoriaEmpresasAdapter;
import app.selrirex.Adapters.EmpresasAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosCategoria;
import app.selrirex.Dados.DadosEmpresas;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores tab of MainActivity, built like ProdutosFragment: store categories in a horizontal list
 * (CategoriaEmpresasAdapter) and the nearby stores in a grid (EmpresasAdapter), paged at the end
 * of the NestedScrollView.
 */
public class EmpresasFragment extends Fragment {

    /**
     * cList is replaced on every lista_categorias call, and a new adapter is built for it each
     * time.
     */
    private RecyclerView cRecyclerView;
    private CategoriaEmpresasAdapter categoriaEmpresasAdapter;
    private List<DadosCategoria> cList;

    private RecyclerView recyclerView;
    private NestedScrollView nested_empresas;
    private GridLayoutManager gridLayoutManager;
    private ProgressBar progressBar;
    private EmpresasAdapter empresasAdapter;

    private RequestQueue queue;
    private SharedPreferences dadosusuario;

    private View view;
    /**
     * Sent with every store request: 0 for the first page, then the loaded item count once the
     * user reaches the bottom.
     */
    private int offset = 0;
    /**
     * True from the start of listar_empresas until its response or error arrives. The scroll
     * listener checks it, so a second page request can't start while one is pending.
     */
    private boolean carregando = false;
    /**
     * Shared with EmpresasAdapter once that exists: new pages are appended here and the adapter is
     * only notified, so this list must not be swapped for another while the adapter holds it.
     */
    private List<DadosEmpresas> list = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;

    public EmpresasFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_empresas, container, false);

        // This view gets its own queue; onDestroyView stops it, and a recreated view makes a new
        // one here.
        queue = Volley.newRequestQueue(getActivity());
        dadosusuario = getContext().getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        nested_empresas = view.findViewById(R.id.nested_empresas);
        gridLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView = view.findViewById(R.id.recycler_empresas);
        // Nested scrolling is off, so the grid lays out all its rows inside the NestedScrollView
        // and the outer view does the scrolling. That is why paging watches the scroll view and
        // not the RecyclerView.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        progressBar = view.findViewById(R.id.progress_empresas);

        cRecyclerView = view.findViewById(R.id.rv_categoria_empresas);
        cRecyclerView.setNestedScrollingEnabled(false);
        cRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));

        swipeRefreshLayout = view.findViewById(R.id.swipe_empresas);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reset in this order so the next request asks for offset 0 and its response
                // builds a fresh adapter instead of notifying the old one about an emptied list.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                empresasAdapter = null;
                recyclerView.removeAllViews();
                carregar();
            }
        });

        carregar();

        return view;
    }

    private void carregar() {
        // Both info panels are hidden first, so a refresh doesn't leave an old no-stores or
        // no-address message showing.
        view.findViewById(R.id.info_empresas).setVisibility(View.GONE);
        view.findViewById(R.id.info_endereco).setVisibility(View.GONE);
        if (new TestConection(getContext()).isConected(view.findViewById(R.id.info_connection))) {
            // Stores are only requested once a non-empty ENDERECO is saved; otherwise the spinners
            // stop and the address prompt is shown.
            if (!dadosusuario.getString("ENDERECO", "").equals("")) {
                lista_categorias();
                listar_empresas();
                // loadMore only installs the scroll listener. Calling it again on a refresh
                // replaces the earlier one, since setOnScrollChangeListener keeps a single
                // listener.
                loadMore();
            } else {
                swipeRefreshLayout.setRefreshing(false);
                progressBar.setVisibility(View.GONE);
                view.findViewById(R.id.info_endereco).setVisibility(View.VISIBLE);
            }
        } else {
            swipeRefreshLayout.setRefreshing(false);
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels both tagged requests so their callbacks don't reach views that are gone, then
        // stops the queue. carregando is reset so a recreated view can page again.
        if (queue != null) {
            queue.cancelAll("tb_categoria_empresas");
            queue.cancelAll("tb_empresas");
            queue.stop();
        }
        carregando = false;
    }

    private void lista_categorias() {
        // A fresh list on each call, so a refresh doesn't repeat categories.
        cList = new ArrayList<>();

        Map<String, String> params = new HashMap<String, String>();
        params.put("lst_categoria_empresas", "x");
        JSONObject json = new JSONObject(params);

        JsonObjectRequest listJsonCategorias = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray result = response.getJSONArray("tb_categoria_empresas");
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject object = result.getJSONObject(i);

                                DadosCategoria categorias = new DadosCategoria();
                                categorias.setCodigo(object.getString("ct_codigo"));
                                categorias.setNome(object.getString("ct_nome"));
                                categorias.setImagem(object.getString("ct_imagem"));

                                cList.add(categorias);
                            }

                            // The strip is hidden when the server returns no categories, so no
                            // empty row is shown.
                            cRecyclerView.setVisibility(cList.isEmpty() ? View.GONE : View.VISIBLE);
                            categoriaEmpresasAdapter = new CategoriaEmpresasAdapter(getActivity(), cList);
                            cRecyclerView.setAdapter(categoriaEmpresasAdapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // a falha é mostrada pelo alerta da lista de empresas
                cRecyclerView.setVisibility(View.GONE);
            }
        });

        listJsonCategorias.setTag("tb_categoria_empresas");
        queue.add(listJsonCategorias);
    }

    private void listar_empresas() {
        progressBar.setVisibility(View.VISIBLE);
        carregando = true;

        Map<String, String> params = new HashMap<String, String>();
        params.put("crud_empresas", "LST_EMPRESAS");
        params.put("us_latitude", dadosusuario.getString("LATITUDE", ""));
        params.put("us_longitude", dadosusuario.getString("LONGITUDE", ""));
        // ct_codigo is always sent empty from this screen.
        params.put("ct_codigo", "");
        // offset goes as text, e.g. "0" for the first page or "10" once ten stores are loaded.
        params.put("offset", "" + offset);

        JSONObject json = new JSONObject(params);

        JsonObjectRequest listJsonLojas = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-empresas.php", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray result = response.getJSONArray("tb_empresas");
                            for (int i = 0; i < result.length(); i++) {
                                JSONObject object = result.getJSONObject(i);

                                DadosEmpresas empresas = new DadosEmpresas();
                                empresas.setCodigo(object.getString("em_codigo"));
                                empresas.setNome(object.getString("em_nome"));
                                empresas.setCidade(object.getString("em_cidade"));
                                empresas.setImagem(object.getString("em_imagem"));
                                // em_online arrives as text; only "1" counts as online, and any
                                // other value as offline.
                                empresas.setOnline(object.getString("em_online").equals("1"));

                                list.add(empresas);
                            }

                            // Tests the whole accumulated list, so an empty later page keeps the
                            // stores already shown; only an empty first load shows info_empresas.
                            if (!list.isEmpty()) {
                                view.findViewById(R.id.info_empresas).setVisibility(View.GONE);
                                // The first page after a start or refresh creates the adapter;
                                // later pages only notify it about the appended items.
                                if (empresasAdapter == null) {
                                    empresasAdapter = new EmpresasAdapter(getActivity(), list);
                                    recyclerView.setAdapter(empresasAdapter);
                                } else {
                                    empresasAdapter.notifyDataSetChanged();
                                }
                            } else {
                                view.findViewById(R.id.info_empresas).setVisibility(View.VISIBLE);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Cleared even after a parse failure, so paging and the spinners don't
                        // stay stuck.
                        carregando = false;
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // The progress bar stays until the alert is dismissed or cancelled.
                carregando = false;
                swipeRefreshLayout.setRefreshing(false);
                alertFalha();
            }
        });
        listJsonLojas.setTag("tb_empresas");
        queue.add(listJsonLojas);
    }

    private void loadMore() {
        nested_empresas.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // scrollY equals the child's height minus the viewport's height only at the very
                // bottom. The adapter check blocks paging until the first page has loaded.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight() && !carregando && empresasAdapter != null) {
                    if (!recyclerView.canScrollVertically(1)) {
                        // chegou ao fim: busca a próxima página
                        offset = gridLayoutManager.getItemCount();
                        listar_empresas();
                    }
                }
            }
        });
    }

    private void alertFalha() {
        // The error can arrive after the fragment is detached, and without a context no dialog can
        // be built.
        if (getContext() == null) return;
        AlertDialog alerta = new AlertDialog.Builder(getContext()).create();
        alerta.setTitle(getResources().getString(R.string.falha_na_conection));
        alerta.setMessage(getResources().getString(R.string.no_connection));
        alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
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
}
