/*
 * Fills a list-style RecyclerView with company cards showing name, city, round image and an online
 * status row, and opens DetalhesEmpresas for the tapped card. onCreateViewHolder inflates
 * item_empresas_list rows, onBindViewHolder fills them from the list entry at the bound position,
 * and getItemCount returns the list size. Binding, image URL and the "em_codigo" extra match the
 * grid adapter; the row layout, view ids and the CardView as the click target differ.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesEmpresas;
import app.selrirex.R;

import com.android.volley.RequestQueue;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

public class EmpresasListAdapter extends RecyclerView.Adapter<EmpresasListAdapter.MyViewHolder> {

    /**
     * Kept by reference from the caller; the adapter shows the caller's current contents after it
     * is notified.
     */
    private List<DadosEmpresas> dadosEmpresas;
    /**
     * Used both for Glide image loading and to launch DetalhesEmpresas on tap.
     */
    private Context context;
    private RequestQueue queue;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_empresa_list;
        public LinearLayout ll_empresas_status_list;
        public TextView tv_empresa_cidade_list;
        public CircleImageView iv_empresa_list;
        public CardView cv_empresa_list;
        public MyViewHolder(View v) {
            super(v);
            tv_empresa_list = v.findViewById(R.id.tv_empresa_list);
            ll_empresas_status_list = v.findViewById(R.id.ll_empresas_status_list);
            tv_empresa_cidade_list = v.findViewById(R.id.tv_empresa_cidade_list);
            iv_empresa_list = v.findViewById(R.id.iv_empresa_list);
            cv_empresa_list = v.findViewById(R.id.cv_empresa_list);
        }
    }

    public EmpresasListAdapter(Context applicationContext, List<DadosEmpresas> dadosEmpresas) {
        this.dadosEmpresas = dadosEmpresas;
        this.context = applicationContext;
        // The cast requires the context's application object to be a MyApplication, or it throws
        // ClassCastException.
        queue = ((MyApplication) applicationContext.getApplicationContext()).getRequestQueue();
    }

    // Create new views (invoked by the layout manager)
    @Override
    public EmpresasListAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_empresas_list, parent, false);
        EmpresasListAdapter.MyViewHolder vh = new EmpresasListAdapter.MyViewHolder(view);
        return vh;
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {
        holder.tv_empresa_list.setText(dadosEmpresas.get(position).getNome());
        holder.tv_empresa_cidade_list.setText(dadosEmpresas.get(position).getCidade());

        // A new listener is attached on each bind, so a recycled card opens the company it now
        // displays.
        holder.cv_empresa_list.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                intent = new Intent(context, DetalhesEmpresas.class);
                // The details screen gets just the company code under "em_codigo".
                intent.putExtra("em_codigo",dadosEmpresas.get(position).getCodigo());
                context.startActivity(intent);
            }
        });
        // The URL joins Servidor.url(), "admin/imagens/" and the company's image name; the store
        // icon fills in until the image arrives.
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosEmpresas.get(position).getImagem()).placeholder(R.drawable.ic8_store).into(holder.iv_empresa_list);
        // Both branches set the visibility because rows are recycled; a card last bound to an
        // online company must hide the status row for one that is offline.
        if(dadosEmpresas.get(position).getOnline()){
            holder.ll_empresas_status_list.setVisibility(View.VISIBLE);
        } else {
            holder.ll_empresas_status_list.setVisibility(View.GONE);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return dadosEmpresas.size();
    }

    /**
     * Overwritten on each click instead of being held in a local variable.
     */
    Intent intent;

}
