/*
 * Fills a grid-style RecyclerView with companies, showing each one's name, city, round image and
 * an online status row, and opens DetalhesEmpresas when a company is tapped. The layout manager
 * inflates item_empresas rows in onCreateViewHolder, fills them from the shared list in
 * onBindViewHolder, and reads the count from getItemCount. The tapped company is identified to the
 * details screen only by its code, passed as the "em_codigo" extra.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesEmpresas;
import app.selrirex.R;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class EmpresasAdapter extends RecyclerView.Adapter<EmpresasAdapter.MyViewHolder> {

    /**
     * The caller's list, read on each bind and count; edits show only after the adapter is
     * notified.
     */
    private List<DadosEmpresas> dadosEmpresas;
    /**
     * Serves as the Glide owner and as the starting point for the details screen.
     */
    private Context context;
    private RequestQueue queue;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_empresas_grid;
        public LinearLayout ll_empresas_status;
        public TextView tv_empresas_cidade;
        public CircleImageView iv_empresas_grid;
        public LinearLayout cv_empresas_grid;
        public MyViewHolder(View v) {
            super(v);
            tv_empresas_grid = v.findViewById(R.id.tv_empresas_grid);
            ll_empresas_status = v.findViewById(R.id.ll_empresas_status);
            tv_empresas_cidade = v.findViewById(R.id.tv_empresas_cidade);
            iv_empresas_grid = v.findViewById(R.id.iv_empresas_grid);
            cv_empresas_grid = v.findViewById(R.id.cv_empresas_grid);
        }
    }

    public EmpresasAdapter(Context applicationContext, List<DadosEmpresas> dadosEmpresas) {
        this.dadosEmpresas = dadosEmpresas;
        this.context = applicationContext;
        // Throws ClassCastException unless the context's application object is a MyApplication.
        queue = ((MyApplication) applicationContext.getApplicationContext()).getRequestQueue();
    }
    // Create new views (invoked by the layout manager)
    @Override
    public EmpresasAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_empresas, parent, false);
        EmpresasAdapter.MyViewHolder vh = new EmpresasAdapter.MyViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.tv_empresas_grid.setText(dadosEmpresas.get(position).getNome());
        holder.tv_empresas_cidade.setText(dadosEmpresas.get(position).getCidade());

        // Set again on every bind so a recycled row opens the company it currently shows.
        holder.cv_empresas_grid.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(context, DetalhesEmpresas.class);
                // Only the company code is sent; the details screen gets nothing else from this
                // row.
                intent.putExtra("em_codigo",dadosEmpresas.get(position).getCodigo());
                context.startActivity(intent);
            }
        });

        // The store icon shows while the image loads from the server base plus "admin/imagens/"
        // plus the company's image name, for example ending in "admin/imagens/loja.png".
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosEmpresas.get(position).getImagem()).placeholder(R.drawable.ic8_store).into(holder.iv_empresas_grid);
        // The status row is visible only for companies where getOnline() is true.
        if(dadosEmpresas.get(position).getOnline()){
            holder.ll_empresas_status.setVisibility(View.VISIBLE);
        } else {
            // Setting GONE in the else branch matters because rows are reused; otherwise a row
            // that once showed an online company would keep its status row.
            holder.ll_empresas_status.setVisibility(View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dadosEmpresas.size();
    }
    /**
     * A field rewritten on each click rather than a local variable.
     */
    Intent intent;

}
