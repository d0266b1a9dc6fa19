/*
 * Tests the order details screen against the test server: editing the cart, coupon, notes,
 * scheduling, address, payment, sending, confirming receipt, rating, and the screen for each
 * status. tela holds the controller of the order last opened by abrirPedido. The screen recreates
 * itself after some changes, so recriada waits until tela.get() returns a new instance with its
 * item list attached. Later reads go through tela.get() or the activity that recriada returns.
 * Dialogs are filled with preencher, popup menus are read and tapped with menu, and item and linha
 * lay out the list and return a row.
 */
package app.selrirex;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.NumberFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import servidor.ServidorWeb;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DetalhesPedidosTest extends TesteBase {

    /**
     * Replaced on every abrirPedido call, so recriada always watches the order opened last.
     */
    private ActivityController<DetalhesPedidos> tela;

    @Test
    public void carrinhoEditadoEEnviado() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("1");
        item(d, 2).findViewById(R.id.iv_itens_menu).performClick();
        menu("Remover");
        tocar(dialogo(), BUTTON_POSITIVE);
        // Removing an item through its menu and confirming closes the screen; isFinishing turns
        // true once it has.
        esperar(d::isFinishing);
        assertTrue(servidor.linhas("itens").stream().noneMatch(i -> i.get("it_codigo").equals("3")));
        Intent lista = shadowOf(d).getNextStartedActivity();
        assertEquals(PedidosActivity.class.getName(), lista.getComponent().getClassName());
        // The list screen is started with ATUALIZAR_COMENTARIOS set to true.
        assertTrue(lista.getBooleanExtra("ATUALIZAR_COMENTARIOS", false));

        d = abrirPedido("1");
        item(d, 0).findViewById(R.id.bt_item_mais).performClick();
        AlertDialog opcoes = dialogo();
        opcoes.findViewById(R.id.iv_opcoes_mais).performClick();
        // After one tap on the dialog's plus, its total is 28.5 and the saved quantity is 3, which
        // is 9.5 per unit.
        assertEquals(reais(28.5), texto(opcoes, R.id.tv_opcoes_total));
        tocar(opcoes, BUTTON_POSITIVE);
        // Confirming recreates the screen, so the old d is stale from here on.
        d = recriada(d);
        assertEquals("3", linha("itens", "it_codigo", "1").get("it_quantidade"));
        // Subtotal 41.5 is the 28.5 for item 1 plus 13.0 from the remaining items.
        assertEquals("Subtotal:  " + reais(41.5), texto(d, R.id.tv_valor_pedido));

        d.findViewById(R.id.ll_cupom_pedido).performClick();
        preencher(R.id.ed_cupom_pedidos, "bemvindo");
        // tela.get() is read inside the wait because applying the coupon may recreate the screen.
        // Total 37.35 is the 41.5 subtotal minus a 4.15 discount (10%), with no freight yet.
        esperar(() -> texto(tela.get(), R.id.tv_total_pedido).equals("Total:  " + reais(37.35)));
        // The code typed in lower case is saved and shown in upper case.
        assertEquals("BEMVINDO", texto(d, R.id.tv_cupom_pedido));
        assertEquals("BEMVINDO", linha("pedidos", "pd_codigo", "1").get("pd_cupom"));
        assertEquals("Desconto:  (-" + reais(4.15) + ")", texto(d, R.id.tv_desconto_pedido));

        d.findViewById(R.id.ll_observacoes_pedido).performClick();
        preencher(R.id.ed_observacoes_pedidos, "Tocar a campainha");
        esperar(() -> linha("pedidos", "pd_codigo", "1").get("pd_observacoes").equals("Tocar a campainha"));

        d.findViewById(R.id.ll_agendamento_pedido).performClick();
        // Keeps the date and time the dialog preselected, as shown, to compare with what the
        // screen later displays.
        String escolhido = texto(dialogo(), R.id.bt_agendamento_data) + " " + texto(dialogo(), R.id.bt_agendamento_horas);
        tocar(dialogo(), BUTTON_POSITIVE);
        esperar(() -> texto(tela.get(), R.id.tv_agendamento_pedido).equals(escolhido));
        // The server keeps the time in UTC; local converts it to the device zone for the
        // comparison.
        assertEquals(escolhido, local(linha("pedidos", "pd_codigo", "1").get("pd_agendamento")));

        d.findViewById(R.id.ll_endereco_pedido).performClick();
        RecyclerView enderecos = dialogo().findViewById(R.id.rv_entrega);
        esperar(() -> enderecos.getAdapter() != null);
        // Picking the second saved address recreates the screen and saves its street, and the
        // freight shown must match the stored pd_frete.
        linha(enderecos, 1).performClick();
        d = recriada(d);
        assertEquals("Rua Augusta", linha("pedidos", "pd_codigo", "1").get("pd_rua"));
        assertEquals("Frete:  " + reais(Double.parseDouble(linha("pedidos", "pd_codigo", "1").get("pd_frete"))),
                texto(d, R.id.tv_frete_pedido));

        d.findViewById(R.id.ll_pagamento_pedido).performClick();
        // Payment row 0 is cash, which opens a second dialog asking for change.
        dialogo().getListView().performItemClick(null, 0, 0);
        // Idling the main looper lets the change dialog appear, so that preencher's dialogo() gets
        // it rather than the list dialog.
        shadowOf(Looper.getMainLooper()).idle();
        preencher(R.id.ed_troco, "50");
        esperar(() -> texto(tela.get(), R.id.tv_pagamento_pedido).equals("Dinheiro\nTroco para " + reais(50)));
        // The change amount is stored as a decimal string.
        assertEquals("50.0", linha("pedidos", "pd_codigo", "1").get("pd_troco"));

        d.findViewById(R.id.bt_confirmar_pedido).performClick();
        assertEquals("Deseja realizar o pedido para \"Padaria Bela Vista\" ?", mensagem(dialogo()));
        tocar(dialogo(), BUTTON_POSITIVE);
        esperar(() -> linha("pedidos", "pd_codigo", "1").get("pd_status").equals("1"));
        // d was reassigned above, so a lambda cannot capture it; this final copy can be captured.
        DetalhesPedidos enviada = d;
        esperar(() -> enviada.findViewById(R.id.include_status).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, d.findViewById(R.id.bt_confirmar_pedido).getVisibility());
    }

    @Test
    public void recebimentoConfirmadoEAvaliadoSoComComentario() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("5");
        // Order 5 has been sent, so opening it asks at once to confirm receipt.
        assertEquals("Deseja confirmar o recebimento do pedido de \"Mercado Pinheiros\" ?", mensagem(dialogo()));
        tocar(dialogo(), BUTTON_POSITIVE);
        esperar(() -> dialogo().findViewById(R.id.rb_avaliacao) != null);
        // Confirming sets status 4 and shows the rating dialog.
        assertEquals("4", linha("pedidos", "pd_codigo", "5").get("pd_status"));
        AlertDialog nota = dialogo();
        ((RatingBar) nota.findViewById(R.id.rb_avaliacao)).setRating(4);
        // A rating with no comment is not saved: the comment field turns red_light and pd_nota
        // stays "0".
        tocar(nota, BUTTON_POSITIVE);
        Drawable fundo = nota.findViewById(R.id.et_avaliacao).getBackground();
        assertTrue(fundo instanceof ColorDrawable && ((ColorDrawable) fundo).getColor() == d.getColor(R.color.red_light));
        assertEquals("0", linha("pedidos", "pd_codigo", "5").get("pd_nota"));

        // The main button then offers the rating again.
        assertEquals("Avaliar atendimento", texto(d, R.id.bt_confirmar_pedido));
        d.findViewById(R.id.bt_confirmar_pedido).performClick();
        ((RatingBar) dialogo().findViewById(R.id.rb_avaliacao)).setRating(4);
        preencher(R.id.et_avaliacao, "Chegou tudo certo");
        // With a comment added, the rating is saved, and the rating panel shows it with one
        // decimal, "4,0".
        esperar(() -> d.findViewById(R.id.include_nota).getVisibility() == View.VISIBLE);
        assertEquals("4", linha("pedidos", "pd_codigo", "5").get("pd_nota"));
        assertEquals("Chegou tudo certo", linha("pedidos", "pd_codigo", "5").get("pd_comentario"));
        assertEquals("4,0", texto(d, R.id.tv_nota));
    }

    @Test
    @Config(qualifiers = "en-rUS")
    public void agendamentoEmInglesGuardaDiaEMes() {
        // The config qualifier sets the resources, while Locale.setDefault also sets the JVM
        // default used by date formats and by reais.
        Locale.setDefault(Locale.US);
        logarDemo();
        DetalhesPedidos d = abrirPedido("1");
        d.findViewById(R.id.ll_agendamento_pedido).performClick();
        AlertDialog agenda = dialogo();
        // A date in the following year lies ahead of the current clock.
        int ano = Calendar.getInstance().get(Calendar.YEAR) + 1;
        agenda.findViewById(R.id.bt_agendamento_data).performClick();
        DatePickerDialog data = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // December 5 in US order reads 12/05. The check below expects 05/12, so day and month must
        // not be swapped when stored.
        data.updateDate(ano, Calendar.DECEMBER, 5);
        data.getButton(BUTTON_POSITIVE).performClick();
        agenda.findViewById(R.id.bt_agendamento_horas).performClick();
        TimePickerDialog hora = (TimePickerDialog) ShadowDialog.getLatestDialog();
        hora.updateTime(14, 30);
        hora.getButton(BUTTON_POSITIVE).performClick();
        tocar(agenda, BUTTON_POSITIVE);
        // pd_agendamento is empty until something is scheduled, so a non-empty value marks the
        // save.
        esperar(() -> !linha("pedidos", "pd_codigo", "1").get("pd_agendamento").isEmpty());
        assertEquals("05/12/" + ano + " 14:30", local(linha("pedidos", "pd_codigo", "1").get("pd_agendamento")));
    }

    @Test
    public void envioVerificaMinimoLojaEnderecoEPagamentoNessaOrdem() throws Exception {
        logarDemo();
        // The first send check is the store's minimum order value: order 2 is below its minimum of
        // 200.
        abrirPedido("2").findViewById(R.id.bt_confirmar_pedido).performClick();
        assertEquals("Valor minimo do pedido é: " + reais(200), mensagem(dialogo()));

        DetalhesPedidos d = abrirPedido("1");
        d.findViewById(R.id.bt_confirmar_pedido).performClick();
        // With no address set, the send button first opens the address dialog, whose local option
        // appears once loaded.
        View local = dialogo().findViewById(R.id.ll_enderecos_local);
        esperar(() -> local.getVisibility() == View.VISIBLE);
        local.performClick();
        preencher(R.id.ed_guiche, "Mesa 4");
        esperar(() -> texto(tela.get(), R.id.tv_endereco_pedido).equals("Mesa/Guichê: Mesa 4"));
        d.findViewById(R.id.bt_confirmar_pedido).performClick();
        ListView formas = dialogo().getListView();
        // Next it asks for payment: two forms are offered, and index 1 is "Cartão".
        assertEquals(2, formas.getAdapter().getCount());
        formas.performItemClick(null, 1, 0);
        esperar(() -> texto(tela.get(), R.id.tv_pagamento_pedido).equals("Cartão"));
        d.findViewById(R.id.bt_confirmar_pedido).performClick();
        // With address and payment set, only the final confirmation is left.
        assertEquals("Deseja realizar o pedido para \"Padaria Bela Vista\" ?", mensagem(dialogo()));

        Path seed = Files.createTempFile("seed", ".json");
        seed.toFile().deleteOnExit();
        // Copies the seed file with the first em_status "1" changed to "0" and restarts the server
        // on that copy, publishing its URL in the servidor property.
        Files.writeString(seed, Files.readString(Paths.get("stubs/seed.json")).replaceFirst("\"em_status\": \"1\"", "\"em_status\": \"0\""));
        servidor.parar();
        servidor = ServidorWeb.iniciar(0, seed);
        System.setProperty("servidor", servidor.url());
        abrirPedido("1").findViewById(R.id.bt_confirmar_pedido).performClick();
        // The store check comes after the other checks, so the same order now stops with the
        // store-unavailable message.
        assertEquals("Empresa indisponível no momento", mensagem(dialogo()));
    }

    @Test
    public void cupomInvalidoAvisaENaoMudaOPedido() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("1");
        d.findViewById(R.id.ll_cupom_pedido).performClick();
        preencher(R.id.ed_cupom_pedidos, "MERCADO15");
        // An unknown coupon shows "Cupom inválido" and leaves pd_cupom empty, the placeholder text
        // unchanged and the total at 38.
        esperar(() -> mensagem(dialogo()).equals("Cupom inválido"));
        assertEquals("", linha("pedidos", "pd_codigo", "1").get("pd_cupom"));
        assertEquals("Digite o cupom", texto(d, R.id.tv_cupom_pedido));
        assertEquals("Total:  " + reais(38), texto(d, R.id.tv_total_pedido));
    }

    @Test
    public void itensSoSeEditamNoCarrinhoESeDisponiveis() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("1");
        View esgotado = item(d, 2);
        // Unavailable item 2 is dimmed to alpha 0.8 and has no plus or minus button; menu(null)
        // lists its titles without tapping any.
        assertEquals(0.8f, esgotado.getAlpha(), 0.001);
        assertEquals(View.GONE, esgotado.findViewById(R.id.bt_item_mais).getVisibility());
        assertEquals(View.GONE, esgotado.findViewById(R.id.bt_item_menos).getVisibility());
        esgotado.findViewById(R.id.iv_itens_menu).performClick();
        assertEquals(asList("Remover"), menu(null));
        assertEquals(View.VISIBLE, item(d, 0).findViewById(R.id.bt_item_mais).getVisibility());
        item(d, 0).findViewById(R.id.iv_itens_menu).performClick();
        assertEquals(asList("Ver", "Remover"), menu(null));

        // Order 3 has been sent, so its items cannot be edited, and their menu offers "Cancelar"
        // in place of "Remover".
        View enviado = item(abrirPedido("3"), 0);
        assertEquals(View.GONE, enviado.findViewById(R.id.bt_item_mais).getVisibility());
        assertEquals(View.GONE, enviado.findViewById(R.id.bt_item_menos).getVisibility());
        enviado.findViewById(R.id.iv_itens_menu).performClick();
        assertEquals(asList("Ver", "Cancelar"), menu(null));
    }

    @Test
    public void telasDosStatusUmACinco() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("3");
        assertEquals(View.VISIBLE, d.findViewById(R.id.include_status).getVisibility());
        assertEquals("Aguardando a empresa", texto(d, R.id.tv_status));
        // In the waiting status, step 1 has no background yet.
        assertEquals(null, d.findViewById(R.id.iv_status1).getBackground());
        assertEquals(View.GONE, d.findViewById(R.id.bt_confirmar_pedido).getVisibility());

        d = abrirPedido("4");
        assertEquals("Agendado", texto(d, R.id.tv_status));
        // Scheduled order 4: step 1 is marked with style_circle_on, and step 2 shows the person
        // icon without a background.
        assertEquals(R.drawable.ic_person_black_24dp, shadowOf(((ImageView) d.findViewById(R.id.iv_status2)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.style_circle_on, shadowOf(d.findViewById(R.id.iv_status1).getBackground()).getCreatedFromResId());
        assertEquals(null, d.findViewById(R.id.iv_status2).getBackground());
        assertEquals(local("2030-01-15 13:00:00"), texto(d, R.id.tv_agendamento_pedido));
        // Opening the order leads the server to record pd_visualizada as "0".
        esperar(() -> linha("pedidos", "pd_codigo", "4").get("pd_visualizada").equals("0"));

        d = abrirPedido("5");
        assertEquals("Enviado", texto(d, R.id.tv_status));
        assertEquals("Confirmar recebimento", texto(d, R.id.bt_confirmar_pedido));
        // Order 5 totals: 30.48 + 5.54 - 4.57 = 31.45.
        assertEquals(asList("Subtotal:  " + reais(30.48), "Frete:  " + reais(5.54), "Desconto:  (-" + reais(4.57) + ")", "Total:  " + reais(31.45)),
                asList(texto(d, R.id.tv_valor_pedido), texto(d, R.id.tv_frete_pedido), texto(d, R.id.tv_desconto_pedido), texto(d, R.id.tv_total_pedido)));

        d = abrirPedido("6");
        // Rated order 6: the rating panel replaces the status panel, and there is no action
        // button.
        assertEquals(View.GONE, d.findViewById(R.id.include_status).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.include_nota).getVisibility());
        assertEquals("5,0", texto(d, R.id.tv_nota));
        assertEquals("\"Pães sempre fresquinhos, entrega rápida!\"", texto(d, R.id.tv_comentario_nota));
        assertEquals(View.GONE, d.findViewById(R.id.bt_confirmar_pedido).getVisibility());

        d = abrirPedido("7");
        // Order 7 is received but not rated, so step 3 is marked and the button offers the rating.
        assertEquals("Avaliar atendimento", texto(d, R.id.bt_confirmar_pedido));
        assertEquals(R.drawable.style_circle_on, shadowOf(d.findViewById(R.id.iv_status3).getBackground()).getCreatedFromResId());

        d = abrirPedido("8");
        // Cancelled order 8: the reason is shown and the status panel is hidden.
        assertEquals(View.GONE, d.findViewById(R.id.include_status).getVisibility());
        assertEquals(View.VISIBLE, d.findViewById(R.id.ll_cancelado_pedido).getVisibility());
        assertEquals("Cancelado pela loja: espumante em falta no estoque.", texto(d, R.id.tv_cancelado_pedido));
    }

    /** Opens the order as PedidosAdapter does (String extra pd_codigo) and waits for its items. */
    private DetalhesPedidos abrirPedido(String codigo) {
        tela = Robolectric.buildActivity(DetalhesPedidos.class, new Intent(RuntimeEnvironment.getApplication(),
                DetalhesPedidos.class).putExtra("pd_codigo", codigo)).setup();
        // No activity equals null, so here recriada only waits for the item list.
        return recriada(null);
    }

    /** The screen that replaced the given one (recreate), once its items are listed. */
    private DetalhesPedidos recriada(DetalhesPedidos antiga) {
        // Relies on tela.get() returning the recreated instance; comparing it with the old one
        // tells a recreated screen from the one that existed before the action.
        esperar(() -> tela.get() != antiga && ((RecyclerView) tela.get().findViewById(R.id.rv_itens_pedidos)).getAdapter() != null);
        return tela.get();
    }

    private static View item(DetalhesPedidos d, int i) {
        return linha(d.findViewById(R.id.rv_itens_pedidos), i);
    }

    private static View linha(RecyclerView rv, int i) {
        // A 1000 by 3000 layout gives every item of these orders a holder.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 3000);
        return rv.findViewHolderForAdapterPosition(i).itemView;
    }

    /** Types into the latest dialog's field and taps its positive button. */
    private static void preencher(int campo, String valor) {
        AlertDialog dialog = dialogo();
        ((EditText) dialog.findViewById(campo)).setText(valor);
        tocar(dialog, BUTTON_POSITIVE);
    }

    private static String texto(DetalhesPedidos d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String texto(AlertDialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    private static String reais(double valor) {
        // Uses the default locale, so the expected strings follow the app's own currency format,
        // including in the en-US test.
        return NumberFormat.getCurrencyInstance().format(valor);
    }

    /** A UTC "yyyy-MM-dd HH:mm:ss" as "dd/MM/yyyy HH:mm" in the device zone. */
    private static String local(String utc) {
        // For example, 13:00:00 UTC reads as 10:00 in a zone three hours behind UTC, and the day
        // moves back too when the shift crosses midnight.
        return LocalDateTime.parse(utc, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).atOffset(ZoneOffset.UTC)
                .atZoneSameInstant(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    }

    /** Titles of the popup menu shown last (androidx PopupMenu); taps the one named. */
    private static List<String> menu(String escolha) {
        // Idling first lets the popup be shown before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lista = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        List<String> titulos = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) titulos.add(((MenuItem) lista.getAdapter().getItem(i)).getTitle().toString());
        // indexOf gives -1 for a title the menu lacks.
        if (escolha != null) lista.performItemClick(null, titulos.indexOf(escolha), 0);
        return titulos;
    }

    @Test
    public void cartaoRecicladoVoltaAoNormalEQuantidadeDigitadaVale() {
        logarDemo();
        DetalhesPedidos d = abrirPedido("1");
        RecyclerView rv = d.findViewById(R.id.rv_itens_pedidos);
        item(d, 0);
        // Row 2 is the dimmed unavailable item. Rebinding its holder with row 0's data must
        // restore alpha 1 and show both buttons, so a recycled row keeps nothing from before.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(2);
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 0);
        assertEquals(1f, h.itemView.getAlpha(), 0.001);
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.bt_item_mais).getVisibility());
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.bt_item_menos).getVisibility());
        ((RecyclerView.Adapter) rv.getAdapter()).onBindViewHolder(h, 1);
        // Binding the same holder with row 1's data shows the options row.
        assertEquals(View.VISIBLE, h.itemView.findViewById(R.id.ll_item_opcoes).getVisibility());

        item(d, 0).findViewById(R.id.bt_item_mais).performClick();
        EditText campo = dialogo().findViewById(R.id.ed_opcoes_quantidade);
        // A quantity typed straight into the field, rather than set with the buttons, must be the
        // one saved: 5.
        campo.requestFocus();
        campo.setText("5");
        tocar(dialogo(), BUTTON_POSITIVE);
        // Waits for the recreation that confirming causes before reading the server.
        recriada(d);
        assertEquals("5", linha("itens", "it_codigo", "1").get("it_quantidade"));
    }
}
