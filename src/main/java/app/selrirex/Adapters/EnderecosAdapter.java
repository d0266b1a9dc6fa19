/*
 * Shows the user's saved addresses in a RecyclerView and lets them switch to or delete an address
 * on the server. The row at position 0 is treated as the current address: it has no remove icon
 * and no tap action, while every other row can be tapped to select it or removed through a
 * confirmation dialog. Selecting and removing each post a JSON command to the same
 * crud-enderecos.php endpoint through the shared Volley queue from MyApplication. Both ignore the
 * reply body and only show a Toast on failure. When hosted by EnderecosActivity, selecting saves
 * the address in the DADOSUSUARIO preferences and returns to MainActivity, and removing finishes
 * the activity with a result.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosEnderecos;
import app.selrirex.Dados.MyApplication;
import app.selrirex.EnderecosActivity;
import app.selrirex.MainActivity;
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

public class EnderecosAdapter extends RecyclerView.Adapter<EnderecosAdapter.MyViewHolder> {

    //Campos Locais
    private SharedPreferences dadosusuario;
    /**
     * Used for toasts, the dialog and preferences, and cast to EnderecosActivity when it is one,
     * so pass the hosting Activity rather than the application context.
     */
    private Context context;
    Locale locale = Locale.getDefault();
    private List<DadosEnderecos> dadosEnderecos;
    private RequestQueue queue;
    /**
     * Last dialog built by dialog_remover, kept so the "Não" button can cancel it; each new dialog
     * replaces it.
     */
    private AlertDialog alerta;

    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public CardView cv_itens_enderecos;
        public LinearLayout ll_item_endereco;
        public ImageView iv_itens_imagem, iv_endereco_remover;
        public TextView tv_endereco_rua, tv_endereco_cidade, tv_endereco_referencia;

        public MyViewHolder(View view) {
            super(view);
            cv_itens_enderecos = view.findViewById(R.id.cv_itens_enderecos);
            ll_item_endereco = view.findViewById(R.id.ll_item_endereco);
            iv_endereco_remover = view.findViewById(R.id.iv_endereco_remover);
            iv_itens_imagem = view.findViewById(R.id.iv_itens_imagem);
            tv_endereco_rua = view.findViewById(R.id.tv_endereco_rua);
            tv_endereco_cidade = view.findViewById(R.id.tv_endereco_cidade);
            tv_endereco_referencia = view.findViewById(R.id.tv_endereco_referencia);
        }
    }

    /**
     * The application object must be MyApplication, because its request queue is fetched by cast;
     * any other Application type throws ClassCastException here.
     */
    public EnderecosAdapter(Context context, List<DadosEnderecos> dadosEnderecos) {
        dadosusuario = context.getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE);
        this.dadosEnderecos = dadosEnderecos;
        this.context = context;
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public EnderecosAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_endereco, parent, false);
        return new EnderecosAdapter.MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(EnderecosAdapter.MyViewHolder holder, final int position) {

        // Each row shows three lines, e.g. "Rua A, 10", "Centro, Cidade - UF" and "Apto 2 - Portão
        // azul"; a getter returning null prints as the word null.
        holder.tv_endereco_rua.setText(dadosEnderecos.get(position).getRua() + ", " + dadosEnderecos.get(position).getNumero());
        holder.tv_endereco_cidade.setText(dadosEnderecos.get(position).getBairro() + ", " + dadosEnderecos.get(position).getCidade() + " - " + dadosEnderecos.get(position).getEstado());
        holder.tv_endereco_referencia.setText(dadosEnderecos.get(position).getComplemento() + " - " + dadosEnderecos.get(position).getReferencia());

        // Position 0 is the current address. Its click listener is cleared explicitly because
        // holders are recycled, and a holder bound earlier to another row would still carry that
        // row's select listener.
        if(position == 0) {
            holder.iv_endereco_remover.setVisibility(View.GONE);
            holder.iv_itens_imagem.setAlpha(1f);
            holder.ll_item_endereco.setOnClickListener(null);
        } else {
            holder.iv_endereco_remover.setVisibility(View.VISIBLE);
            // Non-current rows get a half-opacity icon and both tap actions; the captured position
            // is looked up in dadosEnderecos again when the tap happens.
            holder.iv_itens_imagem.setAlpha(0.5f);
            holder.ll_item_endereco.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    selecionar(dadosEnderecos.get(position));
                }
            });

            holder.iv_endereco_remover.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dialog_remover(position);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return dadosEnderecos.size();
    }

    //Mudar Endereço
    public void selecionar(DadosEnderecos dados) {

        // The request is only queued and the code below runs at once, so local preferences and
        // navigation change even if the server later fails, in which case only the Toast reports
        // it.
        String url = Servidor.url() + "webservice/v1/crud-enderecos.php";
        Map<String, String> params = new HashMap<>();
        params.put("crud_enderecos", "SLC_ENDERECOS");
        params.put("us_codigo", dados.getUs_codigo());
        params.put("en_codigo", dados.getCodigo());

        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Falha: " + context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        });

        queue.add(req);

        // Outside EnderecosActivity the method only sends the request and changes nothing locally.
        if (context instanceof EnderecosActivity) {

            Intent intent = new Intent(context, MainActivity.class);
            // CLEAR_TOP brings an existing MainActivity on the back stack to the front and drops
            // the activities above it; the ATUALIZAR_ENDERECO extra is passed along with it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("ATUALIZAR_ENDERECO", true);

            SharedPreferences.Editor editor;
            editor = context.getSharedPreferences("DADOSUSUARIO", Context.MODE_PRIVATE).edit();
            editor.putString("ENDERECO", dados.getCodigo());
            // LOCAL joins street and number with one space, e.g. "Rua A 10"; commit writes
            // synchronously, so the values are stored before MainActivity starts.
            editor.putString("LOCAL", dados.getRua() + ' ' + dados.getNumero());
            editor.putString("LATITUDE", dados.getLatitude());
            editor.putString("LONGITUDE", dados.getLongitude());
            editor.commit();

            ((EnderecosActivity) context).finish();
            ((EnderecosActivity) context).startActivity(intent);
        }
    }

    //Remover Endereço
    public void remover(String en_codigo) {
        String url = Servidor.url() + "webservice/v1/crud-enderecos.php";
        Log.e("Script", "removeu o: " + en_codigo);
        Map<String, String> params = new HashMap<>();
        params.put("crud_enderecos", "RMV_ENDERECOS");
        params.put("en_codigo", en_codigo);

        JSONObject parameters = new JSONObject(params);
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.POST, url, parameters,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context, "Falha: " + context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
            }
        });
        // The tag lets this pending request be cancelled through the queue by the name resultado.
        req.setTag("resultado");
        queue.add(req);
    }

    //Dialog Remover
    private void dialog_remover(final int pos) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Remover");
        // The message quotes the street and number of the row being removed, e.g. Deseja Remover o
        // endereço na "Rua A, 10" ?
        builder.setMessage("Deseja Remover o endereço na \"" + dadosEnderecos.get(pos).getRua() + ", " + dadosEnderecos.get(pos).getNumero() + "\" ?");

        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // A second guard for position 0, which the binding already covers by hiding its
                // remove icon.
                if(pos != 0) {
                    remover(dadosEnderecos.get(pos).getCodigo());

                    // The activity finishes with RESULT_FIRST_USER and atualizou=true right after
                    // the request is queued, so the caller gets the result without waiting for the
                    // server; the Removido toast likewise shows before any reply.
                    if (context instanceof EnderecosActivity) {
                        ((EnderecosActivity) context).setResult(EnderecosActivity.RESULT_FIRST_USER, new Intent().putExtra("atualizou", true));
                        ((EnderecosActivity) context).finish();
                    }

                    Toast.makeText(context, "Removido", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, "Não é possivel remover o endereço atual", Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                alerta.cancel();
            }
        });
        // Stored in alerta so the negative button's listener can reach the dialog it belongs to.
        alerta = builder.create();
        alerta.show();
    }
}
