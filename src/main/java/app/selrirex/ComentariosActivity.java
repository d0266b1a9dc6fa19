/*
 * Shows the comments of one product, loaded page by page from the comments web service, and lets a
 * signed-in user post a new one. onCreate reads the product code from the launching intent,
 * requests the first page and installs the scroll listener that fetches later pages.
 * listar_comentarios appends each page to the shared list, then either builds the adapter or
 * notifies it. Refresh, paging and posting all share offset, list and comentariosAdapter, and each
 * reset path empties list and sets offset to 0 before it requests again. After a successful post,
 * leaving through back or up returns ATUALIZAR_COMENTARIOS to the caller.
 */
package app.selrirex;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.selrirex.Adapters.ComentariosAdapter;
import app.selrirex.Codes.Tempo;
import app.selrirex.Codes.TestConection;
import app.selrirex.Dados.DadosComentarios;
import app.selrirex.Dados.DadosProdutos;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class ComentariosActivity extends AppCompatActivity {

    private RecyclerView recyclerView;
    private GridLayoutManager gridLayoutManager;
    private ComentariosAdapter comentariosAdapter;
    private DadosProdutos dadosProdutos;
    /**
     * Holds every loaded page in order; the adapter is built over this same instance, so the list
     * is cleared and appended in place rather than replaced.
     */
    private List<DadosComentarios> list = new ArrayList<>();
    private ImageView bt_enviar_comentario;
    private EditText et_comentario;
    private SharedPreferences dadosusuario;
    private CircleImageView im_comentario;
    private RequestQueue queue;
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Count of comments already loaded, sent as the "offset" parameter; 0 asks for the first page.
     */
    private int offset = 0;
    /**
     * Set when the user starts a drag and cleared when a page is requested, so one drag to the
     * bottom starts at most one fetch.
     */
    private boolean loadMore;
    /**
     * Becomes true once a posted comment is accepted; back and up then add ATUALIZAR_COMENTARIOS
     * to the result.
     */
    public boolean atualizarComentario = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comentarios);
        queue = Volley.newRequestQueue(ComentariosActivity.this);
        dadosusuario = getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);

        dadosProdutos = new DadosProdutos();

        im_comentario = findViewById(R.id.iv_comentario);
        et_comentario = findViewById(R.id.et_comentario);
        bt_enviar_comentario = findViewById(R.id.bt_enviar_comentario);
        progressBar = findViewById(R.id.progress_comentarios);

        recyclerView = findViewById(R.id.rv_comentarios);
        gridLayoutManager = new GridLayoutManager(ComentariosActivity.this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(gridLayoutManager);

        swipeRefreshLayout = findViewById(R.id.swipe_comentarios);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Nulling the adapter makes the next response build a fresh adapter over the
                // emptied list instead of notifying the old one.
                offset = 0;
                list.clear();
                gridLayoutManager.removeAllViews();
                comentariosAdapter = null;
                recyclerView.removeAllViews();
                listar_comentarios();
                // Re-installs the paging listener; loadMore clears the old listeners first, so
                // they don't pile up.
                loadMore();
            }
        });

        // Without a product code there is nothing to list, so the activity shows an alert and
        // finishes.
        if (getIntent().hasExtra("pr_codigo")) {
            dadosProdutos.setCodigo(getIntent().getStringExtra("pr_codigo"));
            if (new TestConection(ComentariosActivity.this).isConected()) {
                listar_comentarios();
                loadMore();
                // The avatar path comes from the stored IMAGEM name; when none is stored, the URL
                // ends at the images directory.
                String imagem = Servidor.url() + "admin/imagens/" + dadosusuario.getString("IMAGEM", "");
                Glide.with(ComentariosActivity.this).load(imagem).into(im_comentario);
            } else {
                progressBar.setVisibility(View.GONE);
                findViewById(R.id.info_connection).setVisibility(View.VISIBLE);
            }

            bt_enviar_comentario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty stored TOKEN counts as not signed in, and the user is asked to log
                    // in instead of posting.
                    if (dadosusuario.getString("TOKEN", "").equals("")) {
                        alertLogar();
                    } else {
                        if (!isNull(et_comentario)) {
                            // adicionar_comentarios reads the field text while it builds its
                            // parameters, so clearing the field right after does not empty the
                            // request.
                            adicionar_comentarios();
                            et_comentario.setText("");
                        }
                    }
                }
            });
        } else {
            alert(getResources().getString(R.string.no_connection));
            finish();
        }

        final Toolbar toolbar = findViewById(R.id.toolbar_comentarios);
        setSupportActionBar(toolbar);
        toolbar.setTitle(R.string.comentarios);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels every pending request tagged "tb_comentarios", so no response callback touches
        // views after the activity is gone.
        queue.cancelAll("tb_comentarios");
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent();
        if (atualizarComentario)
            intent.putExtra("ATUALIZAR_COMENTARIOS", true);
        setResult(RESULT_OK, intent);
        finish();
        super.onBackPressed();
    }

    /**
     * Requests one page starting at offset and appends it to list, so callers must reset offset
     * and list first when they want a fresh listing.
     */
    public void listar_comentarios() {
        progressBar.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("crud_comentarios", "LST_COMENTARIOS");
        params.put("pr_codigo", dadosProdutos.getCodigo());
        params.put("offset", offset + "");
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-comentarios.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            JSONArray array = response.getJSONArray("tb_comentarios");
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject object = array.getJSONObject(i);
                                DadosComentarios dadosComentarios = new DadosComentarios();
                                dadosComentarios.setCodigo(object.getString("cm_codigo"));
                                dadosComentarios.setPr_codigo(object.getString("cm_pr_codigo"));
                                dadosComentarios.setEm_codigo(object.getString("cm_em_codigo"));
                                dadosComentarios.setComentario(object.getString("cm_comentario"));
                                dadosComentarios.setDatatime(new Tempo().formatar_tempo(object.getString("cm_datetime")));
                                // An empty cm_us_codigo means the comment has no user author, so
                                // the em_ fields supply the author; for example, cm_us_codigo ""
                                // with cm_em_codigo "7" gives author code "7".
                                dadosComentarios.setAutor_codigo((object.getString("cm_us_codigo").equals("") ? object.getString("cm_em_codigo") : object.getString("cm_us_codigo")));
                                dadosComentarios.setAutor_nome((object.getString("us_nome").equals("") ? object.getString("em_nome") : object.getString("us_nome")));
                                dadosComentarios.setAutor_imagem((object.getString("us_imagem").equals("") ? object.getString("em_imagem") : object.getString("us_imagem")));
                                // Marks the comment as the reader's own when its user code matches
                                // the USUARIO stored for this device.
                                dadosComentarios.setIs_me(object.getString("cm_us_codigo").equals(dadosusuario.getString("USUARIO", "")));
                                list.add(dadosComentarios);
                            }
                            // Checks the whole accumulated list, not just this page, so the
                            // empty-state message shows only when no comment has loaded at all.
                            if (!list.isEmpty()) {
                                findViewById(R.id.info_comentarios).setVisibility(View.GONE);
                                if (comentariosAdapter == null) {
                                    comentariosAdapter = new ComentariosAdapter(ComentariosActivity.this, list);
                                    recyclerView.setAdapter(comentariosAdapter);
                                } else
                                    comentariosAdapter.notifyDataSetChanged();
                            } else
                                findViewById(R.id.info_comentarios).setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setRefreshing(false);
                            if (progressBar != null)
                                progressBar.setVisibility(View.GONE);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On failure the progress bar stays visible until the user taps OK in the
                        // alert, which hides it.
                        swipeRefreshLayout.setRefreshing(false);
                        alert(getResources().getString(R.string.no_connection));
                    }
                });
        // The shared tag lets onDestroy cancel list and post requests together.
        jsonObjectRequest.setTag("tb_comentarios");
        queue.add(jsonObjectRequest);
    }

    /**
     * Replaces any scroll listener with one that requests the next page when a drag reaches the
     * bottom of the list.
     */
    private void loadMore() {
        recyclerView.clearOnScrollListeners();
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
                    // canScrollVertically(1) is false only when the list cannot move further down,
                    // so a fetch starts only at the real end and only during a downward scroll.
                    if (!recyclerView.canScrollVertically(1) && loadMore) {
                        loadMore = false;
                        // The next page starts after the items already shown; with 20 comments
                        // loaded, offset becomes 20.
                        offset = gridLayoutManager.getItemCount();
                        listar_comentarios();
                    }
                }
            }
        });
    }

    /**
     * Posts the field text as a comment by the stored USUARIO on the current product, then reloads
     * the list from the first page on success.
     */
    public void adicionar_comentarios() {
        Map<String, String> params = new HashMap<>();
        params.put("crud_comentarios", "ADD_COMENTARIOS");
        params.put("cm_pr_codigo", dadosProdutos.getCodigo());
        params.put("cm_us_codigo", dadosusuario.getString("USUARIO", ""));
        params.put("cm_comentario", et_comentario.getText().toString());
        JSONObject jsonObject = new JSONObject(params);
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-comentarios.php",
                jsonObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // The adapter is kept here, so the reload from offset 0 notifies it rather
                        // than creating a new one.
                        list.clear();
                        recyclerView.removeAllViews();
                        offset = 0;
                        listar_comentarios();
                        atualizarComentario = true;
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        alert(getResources().getString(R.string.no_connection));
                    }
                });
        jsonObjectRequest.setTag("tb_comentarios");
        queue.add(jsonObjectRequest);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow returns the same result as back, including the update flag.
        if (item.getItemId() == android.R.id.home) {
            Intent intent = new Intent();
            if (atualizarComentario)
                intent.putExtra("ATUALIZAR_COMENTARIOS", true);
            setResult(RESULT_OK, intent);
            finish();
        }
        return true;
    }

    public void atualizar(View view) {
        // Re-runs onCreate, which repeats the connectivity check and the first load.
        recreate();
    }

    public void alert(String mensagem) {
        AlertDialog alertDialog = new AlertDialog.Builder(ComentariosActivity.this).create();
        alertDialog.setMessage(mensagem);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Every alert hides the progress bar when dismissed, which also ends the
                        // spinner after a failed request.
                        progressBar.setVisibility(View.GONE);
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    public void alertLogar() {
        AlertDialog alertDialog = new AlertDialog.Builder(ComentariosActivity.this).create();
        alertDialog.setMessage(getResources().getString(R.string.no_logar));
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.entrar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Clears this task's activities before opening InicioActivity, so back
                        // from the login screen does not return here.
                        finishAffinity();
                        startActivity(new Intent(ComentariosActivity.this, InicioActivity.class));
                    }
                });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.cancelar),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        alertDialog.show();
    }

    /**
     * Returns true and marks the field red when it is empty; text made only of spaces counts as
     * filled.
     */
    private boolean isNull(EditText editText) {
        if (editText.getText().toString().equals("")) {
            editText.setBackgroundResource(R.drawable.input_erro);
            alert(getResources().getString(R.string.info_preencher));
            return true;
        } else {
            editText.setBackgroundResource(R.drawable.input_normal);
            return false;
        }
    }
}
