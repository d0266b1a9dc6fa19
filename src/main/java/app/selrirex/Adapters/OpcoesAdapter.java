/*
 * Adapter for a list of options in which each row, in both the closed view and the dropdown
 * entries, shows the option name next to a colour swatch. Both paths build the row through the
 * same method from the given layout.
 */
package app.selrirex.Adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import app.selrirex.Dados.DadosOpcoes;
import app.selrirex.R;

import java.util.List;

public class OpcoesAdapter extends ArrayAdapter<DadosOpcoes> {

    //Campos Locais
    private Context context;
    private LayoutInflater inflater;
    private int resource;
    private List<DadosOpcoes> dadosOpcoes;

    public OpcoesAdapter(Context context, int resource, List<DadosOpcoes> dadosOpcoes) {

        // The same list is passed to ArrayAdapter, which counts items from it.
        super(context, resource, dadosOpcoes);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.resource = resource;
        this.dadosOpcoes = dadosOpcoes;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        return createItemView(position, convertView, parent);
    }

    private View createItemView(int position, View convertView, ViewGroup parent){

        // A new row is inflated on every call and convertView is ignored, so no state from an
        // earlier row carries over.
        final View view = inflater.inflate(resource, parent, false);

        TextView tv_itens_opcoes = view.findViewById(R.id.tv_itens_opcoes);
        ImageView iv_itens_opcoes = view.findViewById(R.id.iv_itens_opcoes);

        tv_itens_opcoes.setText(dadosOpcoes.get(position).getNome());
        // The colour string must be in a format Color.parseColor accepts, such as #RRGGBB or
        // #AARRGGBB; anything else throws IllegalArgumentException.
        iv_itens_opcoes.setBackgroundColor(Color.parseColor(dadosOpcoes.get(position).getCor()));

        return view;
    }
}
