/*
 * Feeds a grid-style RecyclerView with products from a list of DadosProdutos. Each card shows the
 * name, its price in the default locale's currency format, and an image that Glide loads from the
 * server's admin/imagens/ folder. Tapping a card opens DetalhesProdutos with the product code as a
 * String extra under pr_codigo.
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

import app.selrirex.Dados.DadosProdutos;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesProdutos;
import app.selrirex.R;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import java.text.NumberFormat;
import java.util.List;

/**
 * Holds the given list by reference, so the caller must notify the adapter after changing it.
 */
public class ProdutosAdapter extends RecyclerView.Adapter<ProdutosAdapter.MyViewHolder> {

    private List<DadosProdutos> dadosProdutos;
    private Context context;
    private RequestQueue queue;
    /**
     * Overwritten with a new intent on every card tap.
     */
    Intent intent;

    public ProdutosAdapter(Context context, List<DadosProdutos> dadosProdutos) {
        this.dadosProdutos = dadosProdutos;
        this.context = context;
        // The queue is the application's shared one.
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_produtos, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.tv_produtos_grid.setText(dadosProdutos.get(position).getNome());
        // getPreco is formatted with the default locale, so 9.9 shows as $9.90 under en-US.
        holder.tv_produtos_preco_grid.setText(NumberFormat.getCurrencyInstance().format(dadosProdutos.get(position).getPreco()));

        holder.cv_produtos_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(context, DetalhesProdutos.class);
                intent.putExtra("pr_codigo", "" + dadosProdutos.get(position).getCodigo());
                // Started from the adapter's context; unlike the orders list, no result is
                // requested and no activity type is checked.
                context.startActivity(intent);
            }
        });

        // The URL is the base from Servidor.url(), then admin/imagens/, then the file name, with
        // no placeholder while loading.
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosProdutos.get(position).getImagem())
                .into(holder.iv_produtos_grid);
    }

    @Override
    public int getItemCount() {
        return dadosProdutos.size();
    }

    /**
     * Finds the four child views once per holder, so binding only sets values.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_produtos_grid, tv_produtos_preco_grid;
        public ImageView iv_produtos_grid;
        public CardView cv_produtos_grid;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_produtos_grid = itemView.findViewById(R.id.tv_produtos_grid);
            tv_produtos_preco_grid = itemView.findViewById(R.id.tv_produtos_preco_grid);
            iv_produtos_grid = itemView.findViewById(R.id.iv_produtos_grid);
            cv_produtos_grid = itemView.findViewById(R.id.cv_produtos_grid);
        }
    }
}
