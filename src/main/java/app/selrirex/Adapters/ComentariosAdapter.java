/*
 * Shows a list of comments with the author's photo, name, date and text, and lets the user delete
 * their own comments. Rows for the user's own comments show a menu icon; tapping it opens a popup
 * whose remove item leads to a yes/no dialog. Confirming posts a removal request through the
 * app-wide Volley queue, drops the entry from the shared list, rebinds all rows and sets a flag on
 * the hosting ComentariosActivity. The context passed in is used for dialogs, popups and that
 * cast, so it must be a ComentariosActivity.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.ComentariosActivity;
import app.selrirex.Dados.DadosComentarios;
import app.selrirex.Dados.MyApplication;
import app.selrirex.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ComentariosAdapter extends RecyclerView.Adapter<ComentariosAdapter.MyViewHolder> {

    /**
     * Shared with the caller; the remove flow deletes from this same list object.
     */
    private List<DadosComentarios> dadosComentarios;
    private Context context;
    private RequestQueue queue;
    /**
     * Shared fields; each onCreateViewHolder call overwrites v.
     */
    private View v;
    private Intent intent;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public CircleImageView iv_foto_autor;
        public TextView tv_nome_autor;
        public TextView tv_data_comentario;
        public TextView tv_comentario;
        public ImageView menu_comentario;
        public MyViewHolder(View v) {
            super(v);
            iv_foto_autor = v.findViewById(R.id.iv_foto_autor);
            tv_nome_autor = v.findViewById(R.id.tv_nome_autor);
            tv_data_comentario = v.findViewById(R.id.tv_data_comentario);
            tv_comentario = v.findViewById(R.id.tv_comentario);
            menu_comentario = v.findViewById(R.id.menu_comentario);
        }
    }

    public ComentariosAdapter(Context applicationContext, List<DadosComentarios> dadosComentarios) {
        this.dadosComentarios = dadosComentarios;
        this.context = applicationContext;
        // Requires the context's application object to be a MyApplication, or the cast throws
        // ClassCastException.
        queue = ((MyApplication) applicationContext.getApplicationContext()).getRequestQueue();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public ComentariosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_comentario, parent, false);
        ComentariosAdapter.MyViewHolder vh = new ComentariosAdapter.MyViewHolder(v);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        // The placeholder shows while the author photo loads from the server base plus
        // "admin/imagens/" plus the author's image name.
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosComentarios.get(position).getAutor_imagem()).placeholder(R.drawable.ic_account_circle_black_120dp).into(holder.iv_foto_autor);
        holder.tv_nome_autor.setText(dadosComentarios.get(position).getAutor_nome());
        holder.tv_data_comentario.setText(dadosComentarios.get(position).getDatatime());
        holder.tv_comentario.setText(dadosComentarios.get(position).getComentario());

        // Rows are recycled, so both branches set the visibility; without the GONE branch a row
        // reused from one of the user's own comments would keep its menu icon.
        if(dadosComentarios.get(position).getIs_me()) {
            holder.menu_comentario.setVisibility(View.VISIBLE);
            holder.menu_comentario.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PopupMenu popupMenu = new PopupMenu(context, view);
                    popupMenu.getMenuInflater().inflate(R.menu.menu_comentario, popupMenu.getMenu());
                    // The listener gets the position captured at bind time; notifyDataSetChanged
                    // after a removal rebinds every row, so later popups see current positions.
                    popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
                    popupMenu.show();
                }
            });
        } else {
            holder.menu_comentario.setVisibility(View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dadosComentarios.size();
    }

    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
        private int position;
        public MyMenuItemClickListener(int _position) {
            this.position = _position;
        }
        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // Returns true only for the remove item, which marks the click as handled; any other
            // item returns false.
            switch (menuItem.getItemId()) {
                case R.id.menu_remover_comentario:
                    dialog_remover(position);
                    return true;
                default:
                    return false;
            }
        }
    }

    //Remover
    private AlertDialog alerta;
    /**
     * Builds and shows a confirm dialog; nothing is removed unless the user picks the positive
     * button.
     */
    private void dialog_remover(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        //define o titulo
        builder.setTitle("Remover");
        //define a mensagem
        builder.setMessage("Deseja remover o comentario ?");
        //define um botao como positivo
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                // The request is sent first, but the entry is removed from the list right away,
                // without waiting for the server's reply.
                remover_comentarios(dadosComentarios.get(position).getCodigo());
                dadosComentarios.remove(position);
                // With three comments, removing position 1 leaves two, getItemCount returns 2, and
                // every row is rebound with new positions; the flag is then set on the host
                // activity, which needs context to be a ComentariosActivity.
                notifyDataSetChanged();
                ((ComentariosActivity) context).atualizarComentario = true;

                Toast.makeText(context, "Removido", Toast.LENGTH_SHORT).show();

            }
        });
        //define um botao como negativo.
        builder.setNegativeButton("N\u00e3o", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {
                alerta.cancel();
            }
        });
        //cria o AlertDialog
        alerta = builder.create();
        //Exibe
        alerta.show();
    }
    /**
     * Posts JSON with "crud_comentarios" set to "RMV_COMENTARIOS" and "cm_codigo" set to the given
     * code to the crud-comentarios.php web service under the server base.
     */
    public void remover_comentarios(final String cm_codigo){
        Map<String, String> jsondata = new HashMap<String, String>();
        jsondata.put("crud_comentarios", "RMV_COMENTARIOS");
        jsondata.put("cm_codigo", cm_codigo);

        JSONObject json_Obj = new JSONObject(jsondata);
        JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.POST,
                Servidor.url() + "webservice/v1/crud-comentarios.php", json_Obj,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures only show a long toast; the entry already taken out of the list stays
                // out.
                Toast.makeText(context, "Falha: "+ context.getResources().getString(R.string.no_connection),Toast.LENGTH_LONG).show();
            }
        });

        // Adding request to request queue
        jsonObjReq.setTag("resultado");
        // The tag "resultado" lets the queue cancel all requests carrying that tag together.
        queue.add(jsonObjReq);
    }
}
