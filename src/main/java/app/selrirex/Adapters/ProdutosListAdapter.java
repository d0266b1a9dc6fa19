/*
 * Feeds a list-style RecyclerView with products from DadosProdutos, showing the name, currency
 * price, an optional details line and an optional image. A row whose details or image name is
 * empty hides that view, and a non-empty value shows it again, so recycled rows stay correct.
 * Tapping a card opens DetalhesProdutos with the product code under pr_codigo.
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
 * Holds the given list by reference; getItemCount follows its size, so changes need an adapter
 * notification.
 */
public class ProdutosListAdapter extends RecyclerView.Adapter<ProdutosListAdapter.MyViewHolder> {

    private List<DadosProdutos> dadosProdutos;
    private Context context;
    private RequestQueue queue;
    Intent intent;

    public ProdutosListAdapter(Context context, List<DadosProdutos> dadosProdutos) {
        this.dadosProdutos = dadosProdutos;
        this.context = context;
        // Requires the application to be a MyApplication, or the cast throws ClassCastException.
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflates item_produtos_list, the layout holding the details and image views that
        // onBindViewHolder toggles.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_produtos_list, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        holder.tv_nome_produtos_list.setText(dadosProdutos.get(position).getNome());
        holder.tv_preco_produtos_list.setText(NumberFormat.getCurrencyInstance().format(dadosProdutos.get(position).getPreco()));

        holder.cv_produtos_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(context, DetalhesProdutos.class);
                // The code goes in as a String, built by concatenating with an empty string.
                intent.putExtra("pr_codigo", "" + dadosProdutos.get(position).getCodigo());
                context.startActivity(intent);
            }
        });

        // getDetalhes must not be null, and only the exact empty string hides the line, so a value
        // of a single space still shows.
        if (dadosProdutos.get(position).getDetalhes().equals("")) {
            holder.tv_obs_produtos_list.setVisibility(View.GONE);
        } else {
            // recycled holders may have been hidden by an earlier item
            holder.tv_obs_produtos_list.setVisibility(View.VISIBLE);
            holder.tv_obs_produtos_list.setText(dadosProdutos.get(position).getDetalhes());
        }

        // getImagem must not be null; an empty name hides the image rather than loading the bare
        // admin/imagens/ URL.
        if (dadosProdutos.get(position).getImagem().equals("")) {
            holder.iv_produtos_list.setVisibility(View.GONE);
        } else {
            // Reverses the GONE branch for the same recycling reason as the details line.
            holder.iv_produtos_list.setVisibility(View.VISIBLE);
            Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosProdutos.get(position).getImagem())
                    .into(holder.iv_produtos_list);
        }
    }

    @Override
    public int getItemCount() {
        return dadosProdutos.size();
    }

    /**
     * Finds each child view once when the holder is created.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_nome_produtos_list, tv_obs_produtos_list, tv_preco_produtos_list;
        public ImageView iv_produtos_list;
        public CardView cv_produtos_list;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_nome_produtos_list = itemView.findViewById(R.id.tv_nome_produtos_list);
            tv_obs_produtos_list = itemView.findViewById(R.id.tv_obs_produtos_list);
            tv_preco_produtos_list = itemView.findViewById(R.id.tv_preco_produtos_list);
            iv_produtos_list = itemView.findViewById(R.id.iv_produtos_list);
            cv_produtos_list = itemView.findViewById(R.id.cv_produtos_list);
        }
    }
}
