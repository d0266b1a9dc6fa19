/*
 * Binds a list of DadosItens order items into RecyclerView cards showing name, option name and
 * colour, unit, quantity and line price, and wires each card's menu, name link and plus/minus
 * buttons. Whether a card is active (full opacity, quantity buttons, full menu) depends on
 * availability, a positive limit and the status string, and any status above "0" hides the
 * quantity buttons. Card actions lead to private dialog methods. Removal and quantity changes send
 * JSON POSTs through the application's shared Volley queue, but only when the host Context is a
 * DetalhesPedidos activity, and cancellation opens an external chat link instead. Per-position
 * maps of limit, quantity, surcharge, unit price and total are seeded by dialog_quantidade and
 * updated by its listeners, and a single alerta field lets dialog buttons close whichever dialog
 * was last shown.
 */
package app.selrirex.Adapters;

import app.selrirex.Codes.Servidor;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import app.selrirex.Dados.DadosItens;
import app.selrirex.Dados.MyApplication;
import app.selrirex.DetalhesPedidos;
import app.selrirex.DetalhesProdutos;
import app.selrirex.PedidosActivity;
import app.selrirex.R;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.NumberFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class ItensAdapter extends RecyclerView.Adapter<ItensAdapter.MyViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list are what later binds
     * and dialogs read.
     */
    private List<DadosItens> dadosItens;
    private Context context;
    /**
     * Keyed by adapter position. dialog_quantidade refills all five maps from the item every time
     * it opens, so edits made in an earlier dialog that was cancelled are discarded; edits change
     * only these maps, never the DadosItens entries.
     */
    private HashMap<Integer,Integer> limite = new HashMap<>();
    private HashMap<Integer,Integer> quantidade = new HashMap<>();
    private HashMap<Integer,Double> acrescimo = new HashMap<>();
    private HashMap<Integer,Double> valor = new HashMap<>();
    private HashMap<Integer,Double> total = new HashMap<>();
    /**
     * Shared by the name click and the "ver" menu action; each use builds a fresh Intent before
     * starting it.
     */
    private Intent intent;
    private RequestQueue queue;
    /**
     * Points at the most recently created dialog; Não, Cancelar and Confirmar call
     * alerta.cancel(), which works because each dialog method assigns this field before calling
     * show().
     */
    private AlertDialog alerta;
    Locale locale = Locale.getDefault();

    public ItensAdapter(Context context, List<DadosItens> dadosItens) {
        this.dadosItens = dadosItens;
        this.context = context;
        // The cast requires the Context's application object to be a MyApplication, otherwise
        // construction throws ClassCastException.
        queue = ((MyApplication) context.getApplicationContext()).getRequestQueue();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // attachToRoot is false because RecyclerView adds the view itself; passing parent still
        // lets the layout's XML layout params apply.
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_itens, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, final int position) {

        //verifica se tem quantidade disponivel
        if(dadosItens.get(position).isDisponivel() && dadosItens.get(position).getLimite() > 0 && !dadosItens.get(position).getStatus().equals("5")) {
            // Active branch: the item is available, its limit is positive and its status is not
            // "5". For example, an item with limit 0 falls to the dimmed branch even when
            // available.
            holder.cv_itens_pedidos.setAlpha(1f);
            holder.bt_item_mais.setVisibility(View.VISIBLE);
            holder.bt_item_menos.setVisibility(View.VISIBLE);
            holder.iv_itens_menu.setVisibility(View.VISIBLE);
            holder.iv_itens_menu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    PopupMenu popupMenu = new PopupMenu(context, v);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_itens, popupMenu.getMenu());
                    // The listener captures the position at bind time, so the menu action always
                    // targets the item bound here.
                    popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
                    popupMenu.show();

                    // Items are made visible after show(); entries not set here keep the
                    // visibility declared in menu_itens. Status "0" gets view and remove, "1" and
                    // "2" get view and cancel, "3" and "4" get view only.
                    switch (dadosItens.get(position).getStatus()){
                        case "0":
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.menu_remover).setVisible(true);
                            break;
                        case "1":
                        case "2":
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.menu_cancelar).setVisible(true);
                            break;
                        case "3":
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(true);
                            break;
                        case "4":
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(true);
                            break;
                        case "5":
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(true);
                            popupMenu.getMenu().findItem(R.id.menu_remover).setVisible(true);
                            break;
                    }

                }
            });
        } else {
            // Inactive cards are dimmed and lose their quantity buttons; both branches set every
            // visibility explicitly so a recycled holder does not keep the previous item's state.
            holder.cv_itens_pedidos.setAlpha(0.8f);
            holder.bt_item_mais.setVisibility(View.GONE);
            holder.bt_item_menos.setVisibility(View.GONE);

                // An inactive item still in status "0" keeps a menu, but with "ver" hidden so
                // remove is the only visible choice from this code.
                if(dadosItens.get(position).getStatus().equals("0")){
                    holder.iv_itens_menu.setVisibility(View.VISIBLE);
                    holder.iv_itens_menu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            PopupMenu popupMenu = new PopupMenu(context, v);
                            MenuInflater inflater = popupMenu.getMenuInflater();
                            inflater.inflate(R.menu.menu_itens, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(new MyMenuItemClickListener(position));
                            popupMenu.show();
                            popupMenu.getMenu().findItem(R.id.menu_ver).setVisible(false);
                            popupMenu.getMenu().findItem(R.id.menu_remover).setVisible(true);
                        }
                    });
                } else {
                    holder.iv_itens_menu.setVisibility(View.GONE);
                }
        }

        holder.tv_itens_nome.setText(dadosItens.get(position).getNome());
        holder.tv_itens_nome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                intent = new Intent(context, DetalhesProdutos.class);
                // The product code is passed as a string extra by concatenating it with an empty
                // string.
                intent.putExtra("pr_codigo",""+dadosItens.get(position).getPr_codigo());
                context.startActivity(intent);
            }
        });
        // getNome_opcoes() must be non-null; an empty name hides the whole options row, including
        // the colour swatch.
        if(dadosItens.get(position).getNome_opcoes().equals("")){
            holder.ll_item_opcoes.setVisibility(View.GONE);
        } else {
            holder.ll_item_opcoes.setVisibility(View.VISIBLE);
            holder.tv_itens_nome_opcoes.setText(dadosItens.get(position).getNome_opcoes());
            // Color.parseColor throws IllegalArgumentException when getCor() is not a colour
            // string it accepts, such as "#RRGGBB".
            holder.iv_itens_cor.setBackgroundColor(Color.parseColor(dadosItens.get(position).getCor()));
        }
        // Line price is quantity × (unit price + surcharge), formatted as currency for the default
        // locale; for example 3 × (10.00 + 2.50) = 37.50.
        holder.tv_itens_preco.setText(NumberFormat.getCurrencyInstance().format(dadosItens.get(position).getQuantidade() * (dadosItens.get(position).getPreco() + dadosItens.get(position).getAcrescimo())));
        holder.tv_itens_quantidade.setText(""+dadosItens.get(position).getQuantidade());
        // Maps the unit code to a localized label; a code not listed leaves the TextView with its
        // previous text.
        switch (dadosItens.get(position).getUnidade()) {
            case "UN":
                holder.tv_itens_unidade.setText(context.getText(R.string.un));
                break;
            case "KG":
                holder.tv_itens_unidade.setText(context.getText(R.string.kg));
                break;
            case "G":
                holder.tv_itens_unidade.setText(context.getText(R.string.g));
                break;
            case "MG":
                holder.tv_itens_unidade.setText(context.getText(R.string.mg));
                break;
            case "M":
                holder.tv_itens_unidade.setText(context.getText(R.string.m));
                break;
            case "M2":
                holder.tv_itens_unidade.setText(context.getText(R.string.m2));
                break;
            case "CM":
                holder.tv_itens_unidade.setText(context.getText(R.string.cm));
                break;
            case "CM2":
                holder.tv_itens_unidade.setText(context.getText(R.string.cm2));
                break;
            case "L":
                holder.tv_itens_unidade.setText(context.getText(R.string.l));
                break;
            case "ML":
                holder.tv_itens_unidade.setText(context.getText(R.string.ml));
                break;
        }

        // Overrides the branch above for statuses "1" to "4", hiding the quantity buttons even on
        // active cards; a non-numeric status makes parseInt throw NumberFormatException.
        if(Integer.parseInt(dadosItens.get(position).getStatus()) > 0) {
            holder.bt_item_mais.setVisibility(View.GONE);
            holder.bt_item_menos.setVisibility(View.GONE);
        }
        // Plus and minus both just open the quantity dialog; the actual step up or down happens in
        // the dialog's own buttons.
        holder.bt_item_mais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_quantidade(position);
            }
        });
        holder.bt_item_menos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog_quantidade(position);

            }
        });
        //verifica se é produto
        if(dadosItens.get(position).getIsproduto().equals("0")){
            // Items whose isproduto flag is "0" show no quantity card at all.
            holder.cv_itens_quantidade.setVisibility(View.GONE);
        } else {
            holder.cv_itens_quantidade.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public int getItemCount() {
        return dadosItens.size();
    }

    /**
     * Looks up every child view once per inflated row so binds only set values.
     */
    public static class MyViewHolder extends RecyclerView.ViewHolder {

        public CardView cv_itens_pedidos,cv_itens_quantidade;
        public LinearLayout ll_item_opcoes;
        public ImageView iv_itens_menu,iv_itens_cor,bt_item_mais,bt_item_menos;
        public TextView tv_itens_nome,tv_itens_nome_opcoes,tv_itens_quantidade,tv_itens_preco,tv_itens_unidade;

        public MyViewHolder(View itemView) {
            super(itemView);
            cv_itens_pedidos = itemView.findViewById(R.id.cv_itens_pedidos);
            cv_itens_quantidade = itemView.findViewById(R.id.cv_itens_quantidade);
            ll_item_opcoes = itemView.findViewById(R.id.ll_item_opcoes);
            iv_itens_menu = itemView.findViewById(R.id.iv_itens_menu);
            tv_itens_nome = itemView.findViewById(R.id.tv_itens_nome);
            iv_itens_cor = itemView.findViewById(R.id.iv_itens_cor);
            tv_itens_nome_opcoes = itemView.findViewById(R.id.tv_itens_nome_opcoes);
            tv_itens_preco = itemView.findViewById(R.id.tv_itens_preco);
            bt_item_mais = itemView.findViewById(R.id.bt_item_mais);
            bt_item_menos = itemView.findViewById(R.id.bt_item_menos);
            tv_itens_quantidade = itemView.findViewById(R.id.tv_itens_quantidade);
            tv_itens_unidade = itemView.findViewById(R.id.tv_itens_unidade);

        }
    }

    /**
     * Non-static so it can reach the adapter's list, context, intent field and dialog methods.
     */
    class MyMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        private int position;

        public MyMenuItemClickListener(int position) {

            this.position = position;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {

            // Handled ids return true; menu_editar returns true even when the item is not a
            // product and no dialog opens.
            switch (item.getItemId()) {
                case R.id.menu_ver:
                    intent = new Intent(context, DetalhesProdutos.class);
                    intent.putExtra("pr_codigo",""+dadosItens.get(position).getPr_codigo());
                    context.startActivity(intent);
                    return true;
                case R.id.menu_remover:
                    dialog_remover(position);
                    return true;
                case R.id.menu_cancelar:
                    dialog_cancelar(position);
                    return true;
                case R.id.menu_editar:
                    if(dadosItens.get(position).getIsproduto().equals("1")) {
                        dialog_quantidade(position);
                    }
                    return true;
                // Unknown ids fall through to return false, leaving the click unconsumed.
                default:
            }
            return false;
        }
    }

    /**
     * Asks for confirmation, then opens an ACTION_VIEW link to the api.whatsapp.com send endpoint
     * for the item's contact number with plus signs removed, e.g. "+12345" becomes "12345".
     */
    private void dialog_cancelar(final int position) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle("Remover");
        builder.setMessage("Deseja entrar em contato para ancelar o item \"" + dadosItens.get(position).getNome() + "\" ?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                Intent sendIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://api.whatsapp.com/send?phone="+dadosItens.get(position).getContato().replace("+", "")));
                context.startActivity(sendIntent);
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // alerta already refers to this dialog because it is assigned before show(), so
                // cancel() closes it.
                alerta.cancel();

            }
        });

        alerta = builder.create();
        alerta.show();

    }

    /**
     * On Sim, sends an RMV_ITENS request with the item code; when the host is not DetalhesPedidos,
     * Sim only closes the dialog.
     */
    private void dialog_remover(final int position) {

        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        builder.setTitle("Remover");
        builder.setMessage("Deseja Remover o item \"" + dadosItens.get(position).getNome() + "\" ?");
        builder.setPositiveButton("Sim", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0, int arg1) {

                if(context instanceof DetalhesPedidos) {
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("crud_itens", "RMV_ITENS");
                    params.put("it_codigo", dadosItens.get(position).getCodigo());
                    JSONObject parameters = new JSONObject(params);

                    // The endpoint is Servidor.url() plus a fixed path, posted as a JSON body
                    // built from the params map.
                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, Servidor.url() + "webservice/v1/crud-itens.php", parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            ((DetalhesPedidos) context).finish();
                            // The response body is not read, so any successful JSON reply counts;
                            // the details screen finishes and PedidosActivity is brought up with
                            // CLEAR_TOP and an ATUALIZAR_COMENTARIOS flag set to true.
                            Intent intent = new Intent(context, PedidosActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            intent.putExtra("ATUALIZAR_COMENTARIOS", true);
                            ((DetalhesPedidos) context).startActivity(intent);
                            Toast.makeText(context, "Removido", Toast.LENGTH_SHORT).show();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On failure only a toast is shown; the list and the screen stay as
                            // they were.
                            Toast.makeText(context, "Falha: "+context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();

                        }
                    });
                    // The tag lets other code drop pending requests with
                    // queue.cancelAll("resultado").
                    jsonObjectRequest.setTag("resultado");
                    queue.add(jsonObjectRequest);
                }
            }
        });
        builder.setNegativeButton("Não", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                alerta.cancel();

            }
        });

        alerta = builder.create();
        alerta.show();

    }

    /**
     * Seeds the per-position maps from the item, builds a quantity dialog with plus, minus and a
     * text field that keep quantity within 1 and the limit, and sends the result on Confirmar.
     */
    private void dialog_quantidade(final int position){

        limite.put(position,dadosItens.get(position).getLimite());
        quantidade.put(position,dadosItens.get(position).getQuantidade());
        acrescimo.put(position,dadosItens.get(position).getAcrescimo());
        valor.put(position,dadosItens.get(position).getPreco());
        // Starting total uses the same formula as the card price; for example (5.00 + 1.00) × 2 =
        // 12.00.
        total.put(position,(valor.get(position) + acrescimo.get(position)) * quantidade.get(position));


        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(context);
        // Inflated with a null root because the dialog that will hold the view does not exist yet.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_opcoes, null);
        builder.setView(view);

        Toolbar toolbar_opcoes = view.findViewById(R.id.toolbar_opcoes);
        LinearLayout llSpinner = view.findViewById(R.id.ll_spinner);
        TextView tv_opcoes_total = view.findViewById(R.id.tv_opcoes_total);
        final EditText ed_opcoes_quantidade = view.findViewById(R.id.ed_opcoes_quantidade);
        ImageView ivMais = view.findViewById(R.id.iv_opcoes_mais);
        ImageView ivMenos = view.findViewById(R.id.iv_opcoes_menos);



        toolbar_opcoes.setTitle(context.getResources().getString(R.string.quantidade));
        tv_opcoes_total.setText(NumberFormat.getCurrencyInstance().format(total.get(position)));



//        spinner
        llSpinner.setVisibility(View.GONE);

//        quantidade
        ed_opcoes_quantidade.setText(String.valueOf(quantidade.get(position)));
        ivMais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Steps up while below the limit; at or above it, quantity is clamped to the limit
                // with a toast, but only when the limit is positive. With limit 3 and quantity 3
                // the value stays 3; with limit 0 nothing changes.
                if(limite.get(position) > quantidade.get(position)) {
                    quantidade.put(position, quantidade.get(position) + 1);
                    ed_opcoes_quantidade.setText(quantidade.get(position).toString());
                } else {
                    if(limite.get(position) > 0) {
                        quantidade.put(position, limite.get(position));
                        ed_opcoes_quantidade.setText(quantidade.get(position).toString());
                        Toast.makeText(context, "Este é o limite maximo", Toast.LENGTH_LONG).show();
                    }
                }

                // Recomputed after every click, even when the quantity did not change.
                total.put(position,(valor.get(position) + acrescimo.get(position)) * quantidade.get(position));
                tv_opcoes_total.setText(NumberFormat.getCurrencyInstance().format(total.get(position)));
            }
        });
        ivMenos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Quantity never goes below 1 through this button; at 1 the click does nothing and
                // shows no message.
                if (quantidade.get(position) > 1) {
                    quantidade.put(position, quantidade.get(position) - 1);
                    ed_opcoes_quantidade.setText(quantidade.get(position).toString());
                    total.put(position,(valor.get(position) + acrescimo.get(position)) * quantidade.get(position));
                    tv_opcoes_total.setText(NumberFormat.getCurrencyInstance().format(total.get(position)));
                }
            }
        });
        ed_opcoes_quantidade.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Runs on focus loss and on Confirm. Text that is empty or not an integer keeps
                // the current quantity. Values from 1 to the limit are accepted. Anything else,
                // including 0 or negatives, snaps to the limit when the limit is positive. For
                // example, with a limit of 5, typing 8 gives 5 and typing 0 gives 5. The field is
                // then rewritten so it always shows the stored quantity.
                if(!hasFocus) {
                    // campo vazio ou invalido mantem a quantidade atual
                    int digitado;
                    try {
                        digitado = Integer.parseInt(ed_opcoes_quantidade.getText().toString());
                    } catch (NumberFormatException e) {
                        digitado = quantidade.get(position);
                    }
                    if (((limite.get(position) >= digitado) && digitado > 0)){
                        quantidade.put(position, digitado);
                    } else {
                        if(limite.get(position) > 0) {
                            quantidade.put(position, limite.get(position));
                            Toast.makeText(context, "Este é o limite maximo", Toast.LENGTH_LONG).show();
                        }
                    }
                    ed_opcoes_quantidade.setText(quantidade.get(position).toString());
                    total.put(position,(valor.get(position) + acrescimo.get(position)) * quantidade.get(position));
                    tv_opcoes_total.setText(NumberFormat.getCurrencyInstance().format(total.get(position)));
                }
            }
        });



        // Applies the field's text as on focus loss (it may still have focus), then sends the
        // quantity held in the map, not the raw field text. The request is only made
        // when the host is DetalhesPedidos. The flag is set before the request, and a successful
        // response recreates the activity so the order is reloaded.
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                ed_opcoes_quantidade.getOnFocusChangeListener().onFocusChange(ed_opcoes_quantidade, false);
                if(context instanceof DetalhesPedidos) {
                    ((DetalhesPedidos) context).atualizarPedidos = true;
                    final Map<String, String> params = new HashMap<String, String>();
                    params.put("crud_itens","QNT_ITENS");
                    params.put("it_codigo",dadosItens.get(position).getCodigo());
                    // The quantity is sent as its decimal string, e.g. "4".
                    params.put("it_quantidade",quantidade.get(position).toString());
                    JSONObject parameters = new JSONObject(params);

                    JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,Servidor.url() + "webservice/v1/crud-itens.php", parameters, new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {

                            ((DetalhesPedidos) context).recreate();

                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // On failure the maps keep the edited quantity, but the item list is
                            // unchanged and the dialog has already closed.
                            Toast.makeText(context, "Falha: "+context.getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();

                        }
                    });
                    jsonObjectRequest.setTag("resultado");
                    queue.add(jsonObjectRequest);
                }
                // Closes the dialog right after queuing, without waiting for the server reply.
                alerta.cancel();

            }

        });

        builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Discards the edit; the maps are refilled from the item the next time the dialog
                // opens.
                alerta.cancel();

            }
        });



        // Assigned before show() so the button listeners above close this dialog.
        alerta = builder.create();
        alerta.show();
    }
}
