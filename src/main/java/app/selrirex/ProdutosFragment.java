/*
 * Shows the product screen: a flipping banner of promotion images, a horizontal row of categories
 * and a two-column grid of products fetched page by page from the server. On creation, and only
 * when the device is connected and a saved address exists, it posts three Volley requests that
 * share one queue and carry tags so onDestroyView can cancel them. Product pages are appended to
 * one shared list, and the number of loaded items becomes the offset of the next request. The
 * progress bar's visibility doubles as the in-flight flag that the scroll listener checks before
 * paging. Pull-to-refresh resets the offset, list and adapter and fetches the first page again.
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
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AlertDialog;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.CategoriaProdutosAdapter;
import app.selrirex.Adapters.ProdutosAdapter;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosCategoria;
import app.selrirex.Dados.DadosProdutos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProdutosFragment extends Fragment {

    /**
     * Banner that cycles the promotion images; slide_promocoes adds one child per image.
     */
    private ViewFlipper mViewFlipper;
    private RecyclerView cRecyclerView;
    private CategoriaProdutosAdapter categoriaProdutosAdapter;
    /**
     * Category items of the latest response; lista_categorias builds a new list on every call.
     */
    private List<DadosCategoria> cList;

    private RecyclerView recyclerView;
    /**
     * Outer scroll container; its scroll position, not the grid's, drives paging because the grid
     * has nested scrolling turned off.
     */
    private NestedScrollView nested_produtos;
    private GridLayoutManager gridLayoutManager;
    /**
     * Visible while a product page is loading; loadMore reads it to avoid firing a second page
     * request.
     */
    private ProgressBar progressBar;
    /**
     * Null until the first non-empty page arrives; later pages only notify it, and refresh sets it
     * back to null so a new adapter is attached.
     */
    private ProdutosAdapter produtosAdapter;

    private RequestQueue queue;
    private SharedPreferences dadosusuario;

    private View view;
    /**
     * Number of products already loaded, sent as the paging offset; 0 requests the first page.
     */
    private int offset = 0;
    /**
     * Backing list handed to the adapter, so appending here and notifying is enough to show new
     * rows.
     */
    private List<DadosProdutos> list = new ArrayList<>();
    private SwipeRefreshLayout swipeRefreshLayout;




    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_produtos, container, false);

        mViewFlipper = view.findViewById(R.id.vf_promocoes);

        // One queue per created view; onDestroyView cancels its tagged requests and stops it.
        queue = Volley.newRequestQueue(getActivity());
        // Holds the saved address and coordinates read below and in listar_produtos.
        dadosusuario = getContext().getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        nested_produtos = view.findViewById(R.id.nested_produtos);
        gridLayoutManager = new GridLayoutManager(getContext(), 2, GridLayoutManager.VERTICAL, false);
        recyclerView = view.findViewById(R.id.recycler_produtos);
        // Disabled so the grid lays out its rows inside the NestedScrollView instead of scrolling
        // by itself, which is why the bottom is detected on nested_produtos.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setLayoutManager(gridLayoutManager);
        progressBar = view.findViewById(R.id.progress_produtos);

        swipeRefreshLayout = view.findViewById(R.id.swipe_produtos);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Resets state so the next response starts from offset 0 and builds a fresh
                // adapter over the emptied list; categories and promotions are not reloaded on
                // refresh.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                produtosAdapter = null;
                recyclerView.removeAllViews();

                listar_produtos();
                // Registers the scroll listener again; setting it replaces the previous one, so
                // only one listener is active.
                loadMore();
            }
        });


        // Nothing is requested without a connection or a saved address; in both cases the spinner
        // is hidden, an info view explains why, and no scroll listener is attached, so paging
        // stays off.
        if (new TestConection(getContext()).isConected()) {
            if (!dadosusuario.getString("ENDERECO", "").equals("")) {

                lista_categorias();
                lista_promocoes();
                listar_produtos();
                loadMore();
            } else {
                progressBar.setVisibility(View.GONE);
                view.findViewById(R.id.info_endereco).setVisibility(View.VISIBLE);
            }
        } else {
            progressBar.setVisibility(View.GONE);
            alert(getResources().getString(R.string.no_connection));
            view.findViewById(R.id.info_connection).setVisibility(View.VISIBLE);

        }

        setHasOptionsMenu(true);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Each tag is cancelled so pending responses are not delivered to a destroyed view, then
        // the queue is stopped.
        super.onDestroyView();
        if (queue != null) {
            queue.cancelAll("tb_categoria_produtos");
        }
        if (queue != null) {
            queue.cancelAll("tb_produtos");
        }
        if (queue != null) {
            queue.cancelAll("tb_promocoes");
            queue.stop();
        }
    }


    /**
     * Adds one promotion image to the banner; it is called once per item of the promotions
     * response, so three images give the flipper three children shown in turn.
     */
    private void slide_promocoes(View view, String imagem) {
        ImageView image = new ImageView(view.getContext());

        // Glide loads the image asynchronously into the new ImageView, using the file name the
        // server returned under the admin images folder.
        Glide.with(this)
                .load(Servidor.url() + "admin/imagens/" + imagem)
                .into(image);

        mViewFlipper.addView(image);

        // Interval in milliseconds; interval, auto-start and animations are set again on every
        // call with the same values.
        int tempo = 4000;
        mViewFlipper.setFlipInterval(tempo);
        mViewFlipper.setAutoStart(true);

        mViewFlipper.setInAnimation(view.getContext(), android.R.anim.slide_in_left);
        mViewFlipper.setOutAnimation(view.getContext(), android.R.anim.slide_out_right);
    }


    private void lista_categorias() {
        // The category row is looked up and given a horizontal layout only on the first call;
        // later calls reuse it.
        if (cRecyclerView == null) {
            cRecyclerView = view.findViewById(R.id.rv_categoria_produtos);
            cRecyclerView.setNestedScrollingEnabled(false);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
            cRecyclerView.setLayoutManager(layoutManager);
        }

        // A fresh list each time, so a repeated call replaces rather than duplicates the
        // categories.
        cList = new ArrayList<>();

        Map<String, String> params = new HashMap<String, String>();
        // The request body is a JSON object with this single key; the reply carries the array
        // under tb_categoria_produtos.
        params.put("lst_categoria_produtos", "x");
        JSONObject json = new JSONObject(params);

        JsonObjectRequest listJsonCategorias = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray result = response.getJSONArray("tb_categoria_produtos");
                            for (int i = 0; i < result.length(); i++) {

                                JSONObject object = result.getJSONObject(i);

                                DadosCategoria categorias = new DadosCategoria();
                                categorias.setCodigo(object.getString("ct_codigo"));
                                categorias.setNome(object.getString("ct_nome"));
                                categorias.setImagem(object.getString("ct_imagem"));

                                cList.add(categorias);
                            }

                            // The adapter is built only after the whole array is parsed; a
                            // JSONException partway leaves the row without a new adapter.
                            categoriaProdutosAdapter = new CategoriaProdutosAdapter(getActivity(), cList);
                            cRecyclerView.setAdapter(categoriaProdutosAdapter);

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network failure a dialog is shown, and both its OK button and cancelling it
                // hide the spinner.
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
        });

        listJsonCategorias.setTag("tb_categoria_produtos");
        queue.add(listJsonCategorias);
    }


    private void lista_promocoes() {
        Map<String, String> params = new HashMap<String, String>();
        // The reply's tb_promocoes array gives one pm_imagem per banner slide, appended in array
        // order.
        params.put("lst_promocoes", "x");
        JSONObject json = new JSONObject(params);

        JsonObjectRequest listJsonPromocoes = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/actions.php", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray result = response.getJSONArray("tb_promocoes");
                            for (int i = 0; i < result.length(); i++) {
                                slide_promocoes(view, result.getJSONObject(i).getString("pm_imagem"));
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null);

        // Tagged so onDestroyView can cancel it; no error listener is passed, so a failure shows
        // no dialog.
        listJsonPromocoes.setTag("tb_promocoes");
        queue.add(listJsonPromocoes);
    }


    /**
     * Requests one page of products starting at offset, with the stored coordinates, and appends
     * the results to list.
     */
    private void listar_produtos() {
        // Shown first so loadMore sees a request in flight until the response or the error dialog
        // hides it.
        progressBar.setVisibility(View.VISIBLE);


        Map<String, String> params = new HashMap<String, String>();
        params.put("crud_produtos", "LST_PRODUTOS");
        params.put("pesquisa", "");
        // Coordinates come from the stored user data; missing ones are sent as empty strings.
        params.put("us_latitude", dadosusuario.getString("LATITUDE", ""));
        params.put("us_longitude", dadosusuario.getString("LONGITUDE", ""));
        // Sent as text: after a first page of 10 products the next call sends "10".
        params.put("offset", "" + offset);

        JSONObject json = new JSONObject(params);

        JsonObjectRequest listJsonProdutos = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-produtos.php", json,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray result = response.getJSONArray("tb_produtos");
                            for (int i = 0; i < result.length(); i++) {

                                JSONObject object = result.getJSONObject(i);

                                DadosProdutos produtos = new DadosProdutos();
                                produtos.setCodigo(object.getString("pr_codigo"));
                                produtos.setImagem(object.getString("pr_imagem"));
                                produtos.setNome(object.getString("pr_nome"));
                                // The price arrives as a string and is converted to a double here.
                                produtos.setPreco(Double.parseDouble(object.getString("pr_preco")));

                                list.add(produtos);
                            }

                            // An empty list here means nothing has been loaded since the last
                            // refresh; a later empty page leaves the list non-empty and only
                            // notifies the adapter.
                            if (!list.isEmpty()) {
                                if (produtosAdapter == null) {
                                    produtosAdapter = new ProdutosAdapter(getContext(), list);
                                    recyclerView.setAdapter(produtosAdapter);
                                } else {
                                    produtosAdapter.notifyDataSetChanged();
                                }

                            } else {
                                // With no products the category row is hidden and the empty-state
                                // view is shown.
                                cRecyclerView.setVisibility(View.GONE);
                                view.findViewById(R.id.info_produtos).setVisibility(View.VISIBLE);
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Runs after every successful response, even when parsing threw, so the
                        // refresh animation stops and hiding the spinner re-enables paging.
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner stays visible until the dialog is dismissed or cancelled,
                // so paging is blocked while the error shows.
                swipeRefreshLayout.setRefreshing(false);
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
        });
        listJsonProdutos.setTag("tb_produtos");
        queue.add(listJsonProdutos);
    }



    private void loadMore() {
        // Listener on the outer scroll view, since the grid itself does not scroll.
        nested_produtos.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // True only when scrolled exactly to the bottom: content height minus viewport
                // height, e.g. 2000 - 800 = 1200.
                if (scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) {
                    if (!recyclerView.canScrollVertically(1) && progressBar.getVisibility() != View.VISIBLE) {
                        // reached the bottom with no page loading: fetch the next page
                        offset = gridLayoutManager.getItemCount();
                        // The offset is set to the item count the grid's adapter reports, so a
                        // grid showing 20 items asks for the page starting at 20.
                        listar_produtos();

                    }
                }
            }
        });
    }

    /**
     * Message dialog whose OK button also hides the spinner; used for the no-connection case in
     * onCreateView.
     */
    public void alert(String mensagem) {
        AlertDialog alerta = new AlertDialog.Builder(getContext()).create();
        alerta.setMessage(mensagem);
        alerta.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressBar.setVisibility(View.GONE);
                dialog.dismiss();
            }
        });
        alerta.show();
    }
}
