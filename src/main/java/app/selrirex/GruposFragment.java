package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Adapters.ProdutosListAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosGrupos;
import app.selrirex.Dados.DadosProdutos;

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
 * One tab of DetalhesEmpresas: the products of one store group (crud_produtos LST_GRUPOS),
 * gr_codigo "" on the "Todos" tab, paged at the end of the list.
 * The group is kept in the arguments, so the fragment survives being re-created through the
 * no-arg constructor.
 */
public class GruposFragment extends Fragment {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ProdutosListAdapter produtosListAdapter;
    private List<DadosProdutos> list = new ArrayList<>();
    private ProgressBar progressBar;
    private RequestQueue queue;
    private View view;
    private int offset = 0;
    private boolean loadMore;

    private String gr_codigo = "";
    private String em_codigo = "";

    public GruposFragment() {
    }

    public GruposFragment(DadosGrupos grupo) {
        Bundle args = new Bundle();
        args.putString("gr_codigo", grupo.getCodigo());
        args.putString("gr_em_codigo", grupo.getGr_em_codigo());
        args.putString("gr_nome", grupo.getNome());
        setArguments(args);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_grupos, container, false);

        Bundle args = getArguments();
        if (args != null) {
            gr_codigo = args.getString("gr_codigo", "");
            em_codigo = args.getString("gr_em_codigo", "");
            if (gr_codigo == null) gr_codigo = "";
            if (em_codigo == null) em_codigo = "";
        }

        queue = Volley.newRequestQueue(getActivity());
        recyclerView = view.findViewById(R.id.rv_grupos);
        progressBar = view.findViewById(R.id.progress_grupos);
        gridLayoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        offset = 0;
        list.clear();
        produtosListAdapter = null;

        if (new TestConection(getContext()).isConected()) {
            listar_produtos();
            loadMore();
        } else {
            progressBar.setVisibility(View.GONE);
            view.findViewById(R.id.info_grupos_connection).setVisibility(View.VISIBLE);
        }
        return view;
    }

    private void listar_produtos() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_produtos", "LST_GRUPOS");
        params.put("pesquisa", "");
        params.put("em_codigo", em_codigo);
        params.put("gr_codigo", gr_codigo);
        params.put("offset", String.valueOf(offset));

        JSONObject objeto = new JSONObject(params);
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-produtos.php", objeto,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        if (view == null) return;
                        try {
                            JSONArray array = response.getJSONArray("tb_produtos");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                DadosProdutos dadosProdutos = new DadosProdutos();
                                dadosProdutos.setCodigo(object.getString("pr_codigo"));
                                dadosProdutos.setImagem(object.getString("pr_imagem"));
                                dadosProdutos.setNome(object.getString("pr_nome"));
                                dadosProdutos.setDetalhes(object.getString("pr_detalhes"));
                                dadosProdutos.setPreco(Double.parseDouble(object.getString("pr_preco")));
                                list.add(dadosProdutos);
                            }

                            if (!list.isEmpty()) {
                                view.findViewById(R.id.info_grupos).setVisibility(View.GONE);
                                if (produtosListAdapter == null) {
                                    produtosListAdapter = new ProdutosListAdapter(getActivity(), list);
                                    recyclerView.setAdapter(produtosListAdapter);
                                } else {
                                    produtosListAdapter.notifyDataSetChanged();
                                }
                            } else {
                                view.findViewById(R.id.info_grupos).setVisibility(View.VISIBLE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (view == null) return;
                progressBar.setVisibility(View.GONE);
                if (list.isEmpty()) {
                    view.findViewById(R.id.info_grupos_connection).setVisibility(View.VISIBLE);
                }
            }
        });
        request.setTag("tb_produtos_grupo");
        queue.add(request);
    }

    private void loadMore() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING)
                    loadMore = true;
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {
                    if (!recyclerView.canScrollVertically(1) && loadMore) {
                        loadMore = false;
                        offset = gridLayoutManager.getItemCount();
                        listar_produtos();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (queue != null) {
            queue.cancelAll("tb_produtos_grupo");
            queue.stop();
        }
        view = null;
    }
}
