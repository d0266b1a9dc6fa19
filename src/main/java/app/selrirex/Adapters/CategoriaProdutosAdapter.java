/*
 * Fills a RecyclerView with category cards and opens CategoriaProdutosActivity for the card that
 * is tapped. The layout manager inflates item_categoria rows through onCreateViewHolder, fills
 * each one from the list in onBindViewHolder, and sizes the list through getItemCount. Apart from
 * the target screen, the row layout, binding and extras match the adapter that opens
 * CategoriaEmpresasActivity. The list is shared with the caller, so later edits show only after
 * the adapter is notified.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.CategoriaProdutosActivity;
import app.selrirex.Dados.DadosCategoria;
import app.selrirex.Dados.MyApplication;
import app.selrirex.R;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import java.util.List;

public class CategoriaProdutosAdapter extends RecyclerView.Adapter<CategoriaProdutosAdapter.MyViewHolder> {

    /**
     * Source of every bound row and of the item count; the caller's list object, not a copy.
     */
    private List<DadosCategoria> dadosCategoria;
    /**
     * Used to load images with Glide and to start the products screen from a click.
     */
    private Context context;
    private RequestQueue queue;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_nome_categoria;
        public ImageView iv_imagem_categoria;
        public CardView cv_categoria;
        public MyViewHolder(View v) {
            super(v);
            tv_nome_categoria = v.findViewById(R.id.tv_nome_categoria);
            iv_imagem_categoria = v.findViewById(R.id.iv_imagem_categoria);
            cv_categoria = v.findViewById(R.id.cv_categoria);
        }
    }

    public CategoriaProdutosAdapter(Context applicationContext, List<DadosCategoria> dadosCategoria) {
        this.dadosCategoria = dadosCategoria;
        this.context = applicationContext;
        // The context's application object must be a MyApplication, or the cast throws
        // ClassCastException.
        queue = ((MyApplication) applicationContext.getApplicationContext()).getRequestQueue();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public CategoriaProdutosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_categoria, parent, false);
        CategoriaProdutosAdapter.MyViewHolder vh = new CategoriaProdutosAdapter.MyViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.tv_nome_categoria.setText(dadosCategoria.get(position).getNome());

        // Loads from the server base plus "admin/imagens/" plus the entry's image name; an image
        // "b.jpg" ends in "admin/imagens/b.jpg".
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosCategoria.get(position).getImagem()).into(holder.iv_imagem_categoria);

        // The listener is replaced on every bind, so a reused card always launches the category it
        // currently displays.
        holder.cv_categoria.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(context, CategoriaProdutosActivity.class);
                // The code and name travel as the "ct_codigo" and "ct_nome" extras of the launched
                // screen.
                intent.putExtra("ct_codigo",dadosCategoria.get(position).getCodigo());
                intent.putExtra("ct_nome",dadosCategoria.get(position).getNome());
                context.startActivity(intent);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dadosCategoria.size();
    }
    /**
     * Shared fields rewritten on each onCreateViewHolder (view) and each click (intent).
     */
    View view;
    Intent intent;

}
