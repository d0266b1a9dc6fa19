/*
 * Feeds a RecyclerView with order rows from a list of DadosPedidos. Each row shows the name, date,
 * currency total, image, and a status label and icon. Tapping a row, or choosing the menu's view
 * entry, opens DetalhesPedidos for a result, but only when the context is a PedidosActivity. Which
 * popup-menu entries are shown depends on the status string. The remove entry confirms and then
 * posts a deletion through the application's shared Volley queue. The cancel entry confirms and
 * then opens a contact link built from the row's phone number.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosPedidos;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesPedidos;
import app.selrirex.PedidosActivity;
import app.selrirex.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Binds the list it was given by reference, and getItemCount follows that list's size, so the
 * caller must notify the adapter after changing it.
 */
public class PedidosAdapter extends RecyclerView.Adapter<PedidosAdapter.MyViewHolder> {

    private List<DadosPedidos> dadosPedidos;
    private Context context;
    private RequestQueue queue;
    /**
     * Shared by the row tap and the menu's view entry; each click overwrites it with a new intent.
     */
    private Intent intent;
    /**
     * Holds the most recently built confirmation dialog, set by dialog_cancelar or dialog_remover,
     * so each No button cancels whichever of those was created last.
     */
    private AlertDialog alerta;

    public PedidosAdapter(Context context, List<DadosPedidos> dadosPedidos) {
        this.dadosPedidos = dadosPedidos;
        this.context = context;
        // The application object must be a MyApplication, or this cast throws ClassCastException;
        // only the remove request uses this queue.
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public MyViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches the row view itself.
        return new MyViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pedidos, parent, false));
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {

        // getVisualizada() must not be null. The badge shows the fixed text "1" only for "1";
        // rows with any other value hide it.
        if (dadosPedidos.get(position).getVisualizada().equals("1")){
            holder.tv_pdd_count.setVisibility(View.VISIBLE);
            holder.tv_pdd_count.setText("1");
        } else {
            holder.tv_pdd_count.setVisibility(View.GONE);
        }
        holder.tv_pdd_nome.setText(dadosPedidos.get(position).getNome());
        holder.tv_pdd_data.setText(dadosPedidos.get(position).getDatetime());
        // Formats with the device's default locale, so a total of 12.5 reads R$ 12,50 under pt-BR
        // but $12.50 under en-US.
        holder.tv_pdd_preco.setText(NumberFormat.getCurrencyInstance().format(dadosPedidos.get(position).getTotal()));

        // Fills both status views from the status code; setStatus holds the mapping.
        setStatus(dadosPedidos.get(position), holder.tv_pdd_status, holder.iv_pdd_status);

        // The URL is the base from Servidor.url(), then admin/imagens/, then the stored file name,
        // so a name of a.jpg loads <base>admin/imagens/a.jpg; ic8_store shows until the image
        // arrives.
        Glide.with(context).load(Servidor.url() + "admin/imagens/" + dadosPedidos.get(position).getImagem())
                .placeholder(R.drawable.ic8_store).into(holder.iv_pdd_imagem);

        holder.cv_pdd_pedidos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The code goes in as a String extra under pd_codigo, built by concatenating with
                // an empty string. Request code 1 lets PedidosActivity recognise the result, and
                // from any other context the tap does nothing.
                intent = new Intent(context, DetalhesPedidos.class);
                intent.putExtra("pd_codigo", "" + dadosPedidos.get(position).getCodigo());
                if (context instanceof PedidosActivity) {
                    ((PedidosActivity) context).startActivityForResult(intent, 1);
                }
            }
        });

        holder.iv_pdd_menu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap, anchored to the menu icon, with a listener
                // bound to this row's position.
                PopupMenu popup = new PopupMenu(context, v);
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.menu_pedidos, popup.getMenu());
                popup.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
                popup.show();

                // The search entry of the menu resource is always hidden in this list.
                MenuItem item = popup.getMenu().findItem(R.id.action_pesquisar);
                item.setVisible(false);

                // Visibility follows the status string: 0 gives view and remove, 1 and 2 give view
                // and cancel, 3 to 5 give view only, and any other string changes nothing.
                switch (dadosPedidos.get(position).getStatus()) {
                    case "0":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        popup.getMenu().findItem(R.id.action_remover).setVisible(true);
                        break;

                    case "1":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        popup.getMenu().findItem(R.id.action_cancelar).setVisible(true);
                        break;

                    case "2":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        popup.getMenu().findItem(R.id.action_cancelar).setVisible(true);
                        break;

                    case "3":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        break;

                    case "4":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        break;

                    case "5":
                        popup.getMenu().findItem(R.id.action_ver).setVisible(true);
                        break;
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // One row per list element; an empty list shows no rows.
        return dadosPedidos.size();
    }

    /**
     * Looks up each child view once when the holder is created, so binding only sets values.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public TextView tv_pdd_count, tv_pdd_nome, tv_pdd_preco, tv_pdd_data, tv_pdd_status;
        public ImageView iv_pdd_status, iv_pdd_menu;
        public CircleImageView iv_pdd_imagem;
        public CardView cv_pdd_pedidos;

        public MyViewHolder(View itemView) {
            super(itemView);
            tv_pdd_count = itemView.findViewById(R.id.tv_pdd_count);
            tv_pdd_nome = itemView.findViewById(R.id.tv_pdd_nome);
            tv_pdd_preco = itemView.findViewById(R.id.tv_pdd_preco);
            tv_pdd_data = itemView.findViewById(R.id.tv_pdd_data);
            tv_pdd_status = itemView.findViewById(R.id.tv_pdd_status);
            iv_pdd_status = itemView.findViewById(R.id.iv_pdd_status);
            iv_pdd_imagem = itemView.findViewById(R.id.iv_pdd_imagem);
            iv_pdd_menu = itemView.findViewById(R.id.iv_pdd_menu);
            cv_pdd_pedidos = itemView.findViewById(R.id.cv_pdd_pedidos);
        }
    }

    /**
     * Inner class so it can reach the adapter's list, context, intent field and dialog methods.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        /**
         * The position captured when the popup was opened; every action reads the list at this
         * index.
         */
        private int position;

        public MyMenuItemClickListener(int position) {
            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                // Same navigation as tapping the row, including the PedidosActivity check.
                case R.id.action_ver:
                    intent = new Intent(context, DetalhesPedidos.class);
                    intent.putExtra("pd_codigo", "" + dadosPedidos.get(position).getCodigo());
                    if (context instanceof PedidosActivity) {
                        ((PedidosActivity) context).startActivityForResult(intent, 1);
                    }
                    return true;
                case R.id.action_remover:
                    dialog_remover(position);
                    return true;
                case R.id.action_cancelar:
                    dialog_cancelar(position);
                    return true;
                // Returning false leaves items this listener does not handle to other handlers.
                default:
                    return false;
            }
        }
    }

    /**
     * Maps the numeric status to a label and icon: 0 clears both, 1 shows Solicitado and 2 shows
     * Preparando (both with a clock), 3 depends on getIsproduto, 4 shows Finalizado with a check,
     * and 5 shows Cancelado with a cross. Integer.parseInt throws NumberFormatException on a
     * non-numeric status, and a number outside 0 to 5 leaves both views as they were.
     */
    private void setStatus(DadosPedidos pedidos, TextView textView, ImageView imageView) {
        switch (Integer.parseInt(pedidos.getStatus())) {
            case 0:
                imageView.setImageDrawable(null);
                textView.setText("");
                break;
            case 1:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_access_time_black_24dp));
                textView.setText("Solicitado");
                break;
            case 2:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_access_time_black_24dp));
                textView.setText("Preparando");
                break;
            case 3:
                // getIsproduto must not be null; "0" shows a person icon and Em andamento, and any
                // other value shows a shipping icon and Enviado.
                if (pedidos.getIsproduto().equals("0")) {
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_person_black_24dp));
                    textView.setText("Em andamento");
                } else {
                    imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_local_shipping_black_24dp));
                    textView.setText("Enviado");
                }
                break;
            case 4:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_check_black_24dp));
                textView.setText("Finalizado");
                break;
            case 5:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_close_black_24dp));
                textView.setText("Cancelado");
                break;
        }
    }

    /**
     * Confirms, then opens a view intent on a messaging web link for the row's phone number so the
     * user can ask for the cancellation; no request goes to the server.
     */
    private void dialog_cancelar(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getText(R.string.cancelar));
        builder.setMessage("Deseja entrar em contato com \"" + dadosPedidos.get(position).getNome() + "\" para cancelar o seu pedido ?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // Removes every plus sign from the phone number, so +123 becomes 123, before
                // putting it in the link's phone parameter. getCelular must not be null, and
                // startActivity throws ActivityNotFoundException if no app can open the link.
                String celular = dadosPedidos.get(position).getCelular().replace("+", "");
                intent.setData(Uri.parse("https://api.whatsapp.com/send?phone=" + celular));
                context.startActivity(intent);
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        // alerta is assigned before show, so the No listener, which reads the field only when
        // clicked, finds this dialog.
        alerta = builder.create();
        alerta.show();
    }

    /**
     * Confirms, then asks the server to delete the order by its code. The request is built only
     * when the context is a PedidosActivity, since the success path recreates that activity.
     */
    private void dialog_remover(final int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(context.getResources().getText(R.string.remover));
        builder.setMessage("Deseja remover o pedido \"" + dadosPedidos.get(position).getNome() + "\" ?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (context instanceof PedidosActivity) {
                    Map<String, Object> hashMap = new HashMap<>();
                    // The body is a JSON object with crud_pedidos set to RMV_PEDIDOS and pd_codigo
                    // set to the row's getCodigo value.
                    hashMap.put("crud_pedidos", "RMV_PEDIDOS");
                    hashMap.put("pd_codigo", dadosPedidos.get(position).getCodigo());
                    JSONObject jsonObject = new JSONObject(hashMap);

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                            Servidor.url() + "webservice/v1/crud-pedidos.php", jsonObject,
                            new Response.Listener<JSONObject>() {
                                // Any successful response, whatever its content, counts as
                                // removed: the activity is recreated to reload its list, and a
                                // Removido toast appears.
                                @Override
                                public void onResponse(JSONObject response) {
                                    ((PedidosActivity) context).recreate();
                                    Toast.makeText(context, "Removido", Toast.LENGTH_SHORT).show();
                                }
                            }, new Response.ErrorListener() {
                        // Every Volley error, including a server error status, is reported with
                        // the no-connection message.
                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            Toast.makeText(context, "Falha: " + context.getResources().getString(R.string.no_connection),
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                    // The tag lets this request be cancelled by tag through the queue.
                    jsonObjectRequest.setTag("resultado");
                    queue.add(jsonObjectRequest);
                }
            }
        });
        // Cancels through the alerta field rather than the dialog argument.
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alerta.cancel();
            }
        });
        alerta = builder.create();
        alerta.show();
    }
}
