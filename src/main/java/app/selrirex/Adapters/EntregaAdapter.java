/*
 * Lists addresses for choosing where an existing order is delivered. Tapping a row computes the
 * straight-line distance from the company's coordinates to that address and derives a delivery fee
 * from it. It then posts an EDT_PEDIDO command to crud-pedidos.php with the order code, the
 * address fields, the distance and the fee. On success the hosting DetalhesPedidos activity is
 * recreated and its dialog dismissed, so the context passed in must be a DetalhesPedidos whose
 * application is MyApplication.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosEmpresas;
import app.selrirex.Dados.DadosEnderecos;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesPedidos;
import app.selrirex.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class EntregaAdapter extends RecyclerView.Adapter<EntregaAdapter.MyViewHolder> {

    private String pd_codigo;
    /**
     * Result of the latest selection; both values are overwritten on every tap before being sent.
     */
    private double pd_distancia, pd_taxa;
    private Context context;
    private RequestQueue queue;
    private List<DadosEnderecos> dadosEnderecos;
    private DadosEmpresas dadosEmpresas;
    Locale locale = Locale.getDefault();

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public LinearLayout ll_itens_entrega;
        public TextView tv_itens_entrega;
        public ImageView iv_itens_entrega;

        public MyViewHolder(View view) {
            super(view);
            ll_itens_entrega = view.findViewById(R.id.ll_itens_entrega);
            iv_itens_entrega = view.findViewById(R.id.iv_itens_entrega);
            tv_itens_entrega = view.findViewById(R.id.tv_itens_entrega);
        }
    }

    public EntregaAdapter(String pd_codigo, Context context, List<DadosEnderecos> dadosEnderecos, DadosEmpresas dadosEmpresas) {

        this.pd_codigo = pd_codigo;
        this.dadosEnderecos = dadosEnderecos;
        this.dadosEmpresas = dadosEmpresas;
        this.context = context;
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public EntregaAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_entrega, parent, false);

        return new EntregaAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EntregaAdapter.MyViewHolder holder, final int position) {

        // One text block of three lines: street and number, then district, city and state, then
        // complement and reference.
        holder.tv_itens_entrega.setText(
                dadosEnderecos.get(position).getRua() + ", " + dadosEnderecos.get(position).getNumero() + "\n" +
                        dadosEnderecos.get(position).getBairro() + ", " + dadosEnderecos.get(position).getCidade() + " - " + dadosEnderecos.get(position).getEstado() + "\n" +
                        dadosEnderecos.get(position).getComplemento() + " - " + dadosEnderecos.get(position).getReferencia());

        holder.iv_itens_entrega.setImageResource(R.drawable.ic_location_on_black_24dp);

        holder.ll_itens_entrega.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                selecionar(dadosEnderecos.get(position));
            }

        });
    }

    @Override
    public int getItemCount() {
        return dadosEnderecos.size();
    }

    //Selecionar
    public void selecionar(DadosEnderecos dados) {
        // Selection has no confirmation step and goes straight to saving.
        salvar(dados);
    }

    //Salvar
    private void salvar(DadosEnderecos dados) {

        // Coordinates are stored as strings; a null, blank or non-numeric value makes parseDouble
        // throw here, and no request is sent.
        pd_distancia = distancia(Double.parseDouble(dadosEmpresas.getLatitude()), Double.parseDouble(dadosEmpresas.getLongitude()), Double.parseDouble(dados.getLatitude()), Double.parseDouble(dados.getLongitude()));

        //3 por km, cobrando no máximo 3 km
        if(pd_distancia < 3) {
            // The fee is 3 per km, capped at 3 km: 2 km gives 6.0, while 3 km or more gives a flat
            // 9.0.
            pd_taxa = pd_distancia * 3;
        } else {
            pd_taxa = 3 * 3;
        }

        Map<String, String> params = new HashMap<>();
        params.put("crud_pedidos","EDT_PEDIDO");

        params.put("pd_codigo",pd_codigo);
        params.put("pd_cep",dados.getCep());
        params.put("pd_estado",dados.getEstado());
        params.put("pd_cidade",dados.getCidade());
        params.put("pd_bairro",dados.getBairro());
        params.put("pd_rua",dados.getRua());
        params.put("pd_numero", dados.getNumero());
        params.put("pd_complemento", dados.getComplemento());
        params.put("pd_referencia", dados.getReferencia());
        // pd_guiche is always sent empty for a delivery address.
        params.put("pd_guiche", "");
        params.put("pd_latitude", dados.getLatitude());
        params.put("pd_longitude", dados.getLongitude());
        // Values are sent as the full double text with no rounding, e.g. "2.3456" or "6.0".
        params.put("pd_distancia", ""+pd_distancia);
        params.put("pd_taxa", ""+pd_taxa);

        String url = Servidor.url() + "webservice/v1/crud-pedidos.php";
        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {
                    // The casts only succeed when the adapter was built with a DetalhesPedidos
                    // context; recreate rebuilds that screen and then its alerta dialog is
                    // dismissed.
                    @Override
                    public void onResponse(JSONObject response) {
                        ((DetalhesPedidos)context).recreate();
                        ((DetalhesPedidos)context).alerta.dismiss();
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Falha: " + context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        });

        req.setTag("resultado");
        queue.add(req);

    }

    //Distância entre pontos, em quilômetros (lei dos cossenos esférica)
    private static double distancia(double lat1, double lng1, double lat2, double lng2) {

        // Spherical law of cosines: the central angle in degrees times 60 gives nautical miles,
        // times 1.1515 gives statute miles, and times 1.609344 gives km, so one degree of
        // longitude on the equator comes to about 111.19 km. Math.min clamps rounding error above
        // 1.0, which would make acos return NaN for identical points; those give 0 instead.
        double radLat1 = lat1 * Math.PI / 180.0;
        double sinLat1 = Math.sin(radLat1);
        double radLat2 = lat2 * Math.PI / 180.0;

        return Math.acos(Math.min(1.0, sinLat1 * Math.sin(radLat2)
                + Math.cos(radLat1) * Math.cos(radLat2) * Math.cos((lng1 - lng2) * Math.PI / 180.0))) * 180.0
                / Math.PI * 60.0 * 1.1515 * 1.609344;
    }
}
