/*
 * Lists reviews with date, author, the comment wrapped in double quotes, and a star rating. Each
 * bind parses the rating string to an int, and setNota redraws the row's five star images. All
 * five are first set to the empty star, then the first nota of them get the filled drawable.
 */
package app.selrirex.Adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosPedidos;
import app.selrirex.Dados.MyApplication;
import app.selrirex.R;

import com.android.volley.RequestQueue;

import java.util.List;

public class NotasAdapter extends RecyclerView.Adapter<NotasAdapter.MyViewHolder> {

    private Context context;
    private RequestQueue queue;
    private List<DadosPedidos> dadosPedidos;
    /**
     * Holds the last row inflated by onCreateViewHolder and is overwritten on each call; binding
     * works through the holders instead.
     */
    private View view;

    public static class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_data_nota, tv_autor_nota, tv_comentario_nota;

        public MyViewHolder(View view) {
            super(view);
            tv_data_nota = view.findViewById(R.id.tv_data_nota);
            tv_autor_nota = view.findViewById(R.id.tv_autor_nota);
            tv_comentario_nota = view.findViewById(R.id.tv_comentario_nota);
        }
    }

    public NotasAdapter(Context context, List<DadosPedidos> dadosPedidos) {
        this.dadosPedidos = dadosPedidos;
        this.context = context;
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public NotasAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_notas, parent, false);
        return new NotasAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(NotasAdapter.MyViewHolder holder, int position) {

        holder.tv_data_nota.setText(dadosPedidos.get(position).getDatetime());
        holder.tv_autor_nota.setText(dadosPedidos.get(position).getNomeUsuario());
        // A comment of Ótimo is shown as "Ótimo" with the quotes; a null comment prints as "null".
        holder.tv_comentario_nota.setText("\"" + dadosPedidos.get(position).getComentario() + "\"");

        // The rating must be an integer string: "4" works, while "4.5", an empty string or null
        // makes parseInt throw and stops the bind.
        setNota(holder.itemView, Integer.parseInt(dadosPedidos.get(position).getNota()));
    }

    @Override
    public int getItemCount() {
        return dadosPedidos.size();
    }

    //Setar Nota
    private void setNota(View itemview, int nota) {

        // Stars are looked up in the row's own view on each bind, so the holder keeps no
        // references to them.
        ImageView star1 = itemview.findViewById(R.id.iv_star1);
        ImageView star2 = itemview.findViewById(R.id.iv_star2);
        ImageView star3 = itemview.findViewById(R.id.iv_star3);
        ImageView star4 = itemview.findViewById(R.id.iv_star4);
        ImageView star5 = itemview.findViewById(R.id.iv_star5);

        // Reset first because holders are recycled: a row last bound to 5 stars and rebound to 2
        // would otherwise keep stars 3 to 5 filled.
        for (ImageView star : new ImageView[]{star1, star2, star3, star4, star5}) {
            star.setImageResource(android.R.drawable.star_big_off);
        }
        // Ratings of 0 or less, and above 5 since the switch has no default, leave every star
        // empty; for 3, stars one to three are filled and four and five stay empty.
        if(nota > 0) {
            switch(nota) {
                case 1:
                    star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    break;
                case 2:
                    star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    break;
                case 3:
                    star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    break;
                case 4:
                    star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    break;
                case 5:
                    star1.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star2.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star3.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star4.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    star5.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_star_black_24dp));
                    break;
            }
        }
    }
}
