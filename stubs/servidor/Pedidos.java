// Substituto do web service do app (servidor de stubs/): crud-pedidos.php e crud-itens.php.
package servidor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Pedidos (carrinho de status 0 até avaliação) e seus itens. */
class Pedidos {

    private static final String[] LISTA = {"pd_codigo", "pd_us_codigo", "pd_em_codigo", "pd_nota", "pd_status",
            "pd_isproduto", "pd_visualizada", "em_imagem", "em_nome", "em_celular", "total", "pd_datetime"};
    private static final String[] PEDIDO = {"pd_codigo", "pd_us_codigo", "pd_em_codigo", "pd_status", "pd_isproduto",
            "pd_visualizada", "pd_nota", "pd_comentario", "pd_datetime", "pd_cep", "pd_estado", "pd_cidade", "pd_bairro",
            "pd_rua", "pd_numero", "pd_complemento", "pd_referencia", "pd_latitude", "pd_longitude", "pd_distancia",
            "pd_guiche", "pd_frete", "pd_desconto", "pd_cupom", "pd_forma_pagamento", "pd_troco", "pd_agendamento",
            "pd_observacoes", "em_codigo", "em_firebase", "em_nome", "em_imagem", "em_celular", "em_min_pedido",
            "em_atd_domiciliar", "em_latitude", "em_longitude", "em_status", "us_nome", "total"};
    /** Campos de endereço que EDT_PEDIDO grava como vêm. */
    private static final String[] ENTREGA = {"pd_cep", "pd_estado", "pd_cidade", "pd_bairro", "pd_rua", "pd_numero",
            "pd_complemento", "pd_referencia", "pd_latitude", "pd_longitude", "pd_guiche"};
    private static final String[] NOTA = {"pd_codigo", "pd_comentario", "pd_datetime", "pd_nota", "us_nome"};
    private static final String[] ITEM = {"it_codigo", "it_pd_codigo", "it_pr_codigo", "it_quantidade", "it_unidade",
            "pr_isproduto", "pr_nome", "pr_quantidade", "disponivel", "it_preco", "it_nome_opcoes", "it_cor_opcoes",
            "it_acrescimo"};

    private final Tabelas t;

    Pedidos(Tabelas t) {
        this.t = t;
    }

    Map<String, Object> pedidos(String acao, ServidorWeb.Corpo c) {
        Map<String, String> pd = t.achar("pedidos", "pd_codigo", c.s("pd_codigo"));
        boolean aberto = pd != null && "0".equals(pd.get("pd_status"));
        switch (acao) {
            case "LST_PEDIDOS": return lista(c, p -> status(p) <= 3);
            case "HST_PEDIDOS": return lista(c, p -> status(p) >= 4);
            case "PSQ_PEDIDOS": return lista(c, p -> Tabelas.contem(empresa(p).get("em_nome"), c.s("pesquisa")));
            case "EXB_PEDIDO": {
                List<Map<String, String>> linhas = new ArrayList<>();
                if (pd != null) linhas.add(Tabelas.campos(PEDIDO, calculados(pd), pd, empresa(pd), usuario(pd)));
                return Usuarios.resposta("tb_pedidos", linhas);
            }
            case "LST_NOTAS": {
                List<Map<String, String>> linhas = new ArrayList<>();
                for (Map<String, String> p : Tabelas.pagina(avaliados(t, c.s("em_codigo")), c.s("offset"))) {
                    linhas.add(Tabelas.campos(NOTA, p, usuario(p)));
                }
                return Usuarios.resposta("tb_pedidos", linhas);
            }
            case "ADD_PEDIDO": return adicionar(c);
            case "CPM_PEDIDO": return cupom(pd, aberto, c.s("pd_cupom").trim());
            case "VIS_PEDIDO":
                if (pd != null) pd.put("pd_visualizada", "0");
                break;
            case "RMV_PEDIDOS":
                if (aberto) {
                    t.remover("itens", i -> pd.get("pd_codigo").equals(i.get("it_pd_codigo")));
                    t.remover("pedidos", p -> p == pd);
                }
                break;
            case "ENV_PEDIDO":
                if (aberto && podeEnviar(pd)) {
                    pd.put("pd_status", "1");
                    pd.put("pd_datetime", Tabelas.agora());
                }
                break;
            case "FIM_PEDIDO":
                if (pd != null && status(pd) == 3) pd.put("pd_status", "4");
                break;
            case "NTA_PEDIDO": {
                int nota = Tabelas.inteiro(c.s("pd_nota"), -1);
                if (pd != null && status(pd) == 4 && Tabelas.inteiro(pd.get("pd_nota"), 0) == 0 && nota >= 0 && nota <= 5) {
                    pd.put("pd_nota", String.valueOf(nota));
                    pd.put("pd_comentario", c.s("pd_comentario").trim());
                }
                break;
            }
            case "AGN_PEDIDO":
                if (aberto && Tabelas.dataHoraValida(c.s("pd_agendamento"))) pd.put("pd_agendamento", c.s("pd_agendamento"));
                break;
            case "OBS_PEDIDO":
                if (aberto) pd.put("pd_observacoes", c.s("pd_observacoes").trim());
                break;
            case "PGR_PEDIDO": {
                String forma = c.s("pd_forma_pagamento");
                Double troco = Tabelas.numero(c.s("pd_troco"));
                if (aberto && (forma.equals("1") || forma.equals("2"))) {
                    pd.put("pd_forma_pagamento", forma);
                    pd.put("pd_troco", forma.equals("1") && troco != null && troco > 0 ? String.valueOf(troco) : "0.0");
                }
                break;
            }
            case "EDT_PEDIDO":
                if (aberto) {
                    for (String col : ENTREGA) pd.put(col, c.s(col).trim());
                    Double dist = Tabelas.numero(c.s("pd_distancia")), taxa = Tabelas.numero(c.s("pd_taxa"));
                    pd.put("pd_distancia", dist == null ? "" : String.valueOf(dist));
                    pd.put("pd_frete", taxa == null ? "" : String.valueOf(taxa));
                }
                break;
            default: return null;
        }
        return new LinkedHashMap<>();
    }

    Map<String, Object> itens(String acao, ServidorWeb.Corpo c) {
        Map<String, String> it = t.achar("itens", "it_codigo", c.s("it_codigo"));
        Map<String, String> pd = it == null ? null : t.achar("pedidos", "pd_codigo", it.get("it_pd_codigo"));
        boolean aberto = pd != null && "0".equals(pd.get("pd_status"));
        switch (acao) {
            case "LST_ITENS": {
                String codigo = c.s("pd_codigo");
                List<Map<String, String>> lista = new ArrayList<>();
                for (Map<String, String> i : t.filtrar("itens", i -> codigo.equals(i.get("it_pd_codigo")))) {
                    Map<String, String> p = produto(i);
                    if (Tabelas.contem(p.get("pr_nome"), c.s("pesquisa"))) {
                        Map<String, String> extra = new LinkedHashMap<>();
                        extra.put("disponivel", String.valueOf(disponivel(p, 1)));
                        lista.add(Tabelas.campos(ITEM, i, extra, p));
                    }
                }
                return Usuarios.resposta("tb_itens", Tabelas.pagina(lista, c.s("offset")));
            }
            case "QNT_ITENS": {
                int q = Tabelas.inteiro(c.s("it_quantidade"), 0);
                Map<String, String> p = it == null ? null : produto(it);
                if (aberto && q >= 1 && q <= Tabelas.inteiro(p.get("pr_quantidade"), 0)
                        && (q == 1 || !"0".equals(p.get("pr_isproduto")))) {
                    it.put("it_quantidade", String.valueOf(q));
                }
                break;
            }
            case "RMV_ITENS":
                if (aberto) {
                    t.remover("itens", i -> i == it);
                    String codigo = pd.get("pd_codigo");
                    if (t.filtrar("itens", i -> codigo.equals(i.get("it_pd_codigo"))).isEmpty()) {
                        t.remover("pedidos", p -> p == pd); // carrinho vazio deixa de existir
                    }
                }
                break;
            default: return null;
        }
        return new LinkedHashMap<>();
    }

    /** Acha o carrinho (status 0) do usuário nessa empresa e tipo, ou cria um, e põe nele uma linha do produto. */
    private Map<String, Object> adicionar(ServidorWeb.Corpo c) {
        List<Map<String, String>> linhas = new ArrayList<>();
        Map<String, String> u = t.achar("usuarios", "us_codigo", c.s("pd_us_codigo"));
        Map<String, String> p = t.achar("produtos", "pr_codigo", c.s("it_pr_codigo"));
        Map<String, String> e = p == null ? null : t.achar("empresas", "em_codigo", p.get("pr_em_codigo"));
        boolean servico = p != null && "0".equals(p.get("pr_isproduto"));
        int q = servico ? 1 : Tabelas.inteiro(c.s("it_quantidade"), 0);
        String nomeOpcao = c.s("it_nome_opcoes");
        Map<String, String> opcao = null;
        if (p != null) {
            List<Map<String, String>> opcoes = t.filtrar("opcoes", o -> p.get("pr_codigo").equals(o.get("op_pr_codigo"))
                    && (nomeOpcao.isEmpty() || nomeOpcao.equals(o.get("op_nome"))));
            opcao = opcoes.isEmpty() ? null : opcoes.get(0);
        }
        if (u == null || e == null || !"1".equals(e.get("em_status")) || q < 1 || !disponivel(p, q)
                || (!nomeOpcao.isEmpty() && opcao == null)) {
            return Usuarios.resposta("tb_pedidos", linhas);
        }
        String us = u.get("us_codigo"), em = e.get("em_codigo"), tipo = servico ? "0" : "1";
        List<Map<String, String>> carrinhos = t.filtrar("pedidos", x -> "0".equals(x.get("pd_status"))
                && us.equals(x.get("pd_us_codigo")) && em.equals(x.get("pd_em_codigo")) && tipo.equals(x.get("pd_isproduto")));
        Map<String, String> pd;
        if (carrinhos.isEmpty()) {
            Map<String, String> novo = new LinkedHashMap<>();
            for (String col : PEDIDO) if (col.startsWith("pd_")) novo.put(col, "");
            novo.put("pd_us_codigo", us);
            novo.put("pd_em_codigo", em);
            novo.put("pd_status", "0");
            novo.put("pd_isproduto", tipo);
            novo.put("pd_visualizada", "0");
            novo.put("pd_nota", "0");
            novo.put("pd_forma_pagamento", "0");
            novo.put("pd_datetime", Tabelas.agora());
            pd = t.inserir("pedidos", "pd_codigo", novo);
        } else {
            pd = carrinhos.get(0);
        }
        Map<String, String> item = new LinkedHashMap<>();
        item.put("it_pd_codigo", pd.get("pd_codigo"));
        item.put("it_pr_codigo", p.get("pr_codigo"));
        item.put("it_quantidade", String.valueOf(q));
        item.put("it_unidade", p.get("pr_unidade"));
        item.put("it_preco", String.valueOf(Tabelas.numero(p.get("pr_preco"), 0)));
        item.put("it_acrescimo", String.valueOf(opcao == null ? 0.0 : Tabelas.numero(opcao.get("op_acrescimo"), 0)));
        item.put("it_nome_opcoes", opcao == null ? "" : opcao.get("op_nome"));
        item.put("it_cor_opcoes", opcao == null ? "" : opcao.get("op_cor"));
        Map<String, String> novo = t.inserir("itens", "it_codigo", item);
        Map<String, String> r = new LinkedHashMap<>();
        r.put("pd_codigo", pd.get("pd_codigo"));
        r.put("it_codigo", novo.get("it_codigo"));
        linhas.add(r);
        return Usuarios.resposta("tb_pedidos", linhas);
    }

    /** CPM_PEDIDO: "" tira o cupom; um cupom da empresa do pedido dá o seu desconto (%); outro → result não vazio. */
    private Map<String, Object> cupom(Map<String, String> pd, boolean aberto, String codigo) {
        Map<String, String> r = new LinkedHashMap<>();
        if (!aberto) {
            r.put("result", "Pedido inválido");
        } else if (codigo.isEmpty()) {
            pd.put("pd_cupom", "");
            pd.put("pd_desconto", "");
            r.put("result", "");
        } else {
            Map<String, String> cp = t.tabela("cupons").stream().filter(x -> pd.get("pd_em_codigo").equals(x.get("cp_em_codigo"))
                    && codigo.equalsIgnoreCase(x.get("cp_cupom"))).findFirst().orElse(null);
            if (cp == null) {
                r.put("result", "Cupom inválido");
            } else {
                pd.put("pd_cupom", cp.get("cp_cupom"));
                pd.put("pd_desconto", cp.get("cp_desconto"));
                r.put("result", "");
            }
        }
        r.put("pd_codigo", pd == null ? "" : pd.get("pd_codigo"));
        r.put("pd_cupom", pd == null ? "" : pd.get("pd_cupom"));
        r.put("pd_desconto", pd == null ? "" : pd.get("pd_desconto"));
        return Usuarios.resposta("tb_pedidos", r);
    }

    /** O envio exige itens disponíveis, o mínimo da empresa, empresa ativa, entrega ou guichê e forma de pagamento. */
    private boolean podeEnviar(Map<String, String> pd) {
        Map<String, String> e = empresa(pd);
        List<Map<String, String>> itens = t.filtrar("itens", i -> pd.get("pd_codigo").equals(i.get("it_pd_codigo")));
        for (Map<String, String> i : itens) {
            if (!disponivel(produto(i), Tabelas.inteiro(i.get("it_quantidade"), 1))) return false;
        }
        return !itens.isEmpty() && total(pd) >= Tabelas.numero(e.get("em_min_pedido"), 0) && "1".equals(e.get("em_status"))
                && !(pd.getOrDefault("pd_rua", "").isEmpty() && pd.getOrDefault("pd_guiche", "").isEmpty())
                && Tabelas.inteiro(pd.get("pd_forma_pagamento"), 0) != 0;
    }

    /** Pedidos da empresa com nota > 0, os mais novos primeiro. */
    static List<Map<String, String>> avaliados(Tabelas t, String em) {
        List<Map<String, String>> l = t.filtrar("pedidos", p -> em.equals(p.get("pd_em_codigo")) && Tabelas.inteiro(p.get("pd_nota"), 0) > 0);
        l.sort(recentes());
        return l;
    }

    private Map<String, Object> lista(ServidorWeb.Corpo c, java.util.function.Predicate<Map<String, String>> filtro) {
        String us = c.s("us_codigo");
        List<Map<String, String>> l = t.filtrar("pedidos", p -> !us.isEmpty() && us.equals(p.get("pd_us_codigo")) && filtro.test(p));
        l.sort(recentes());
        List<Map<String, String>> linhas = new ArrayList<>();
        for (Map<String, String> p : Tabelas.pagina(l, c.s("offset"))) linhas.add(Tabelas.campos(LISTA, calculados(p), p, empresa(p)));
        return Usuarios.resposta("tb_pedidos", linhas);
    }

    private static Comparator<Map<String, String>> recentes() {
        return Comparator.comparing((Map<String, String> p) -> p.get("pd_datetime"))
                .thenComparingInt(p -> Tabelas.inteiro(p.get("pd_codigo"), 0)).reversed();
    }

    /** total e pd_nota ("" → "0") de um pedido. */
    private Map<String, String> calculados(Map<String, String> pd) {
        Map<String, String> r = new LinkedHashMap<>();
        r.put("total", String.valueOf(total(pd)));
        r.put("pd_nota", String.valueOf(Tabelas.inteiro(pd.get("pd_nota"), 0)));
        return r;
    }

    /** Σ quantidade × (preço + acréscimo) dos itens, arredondado a centavos. */
    private double total(Map<String, String> pd) {
        double s = 0;
        for (Map<String, String> i : t.filtrar("itens", i -> pd.get("pd_codigo").equals(i.get("it_pd_codigo")))) {
            s += Tabelas.inteiro(i.get("it_quantidade"), 0)
                    * (Tabelas.numero(i.get("it_preco"), 0) + Tabelas.numero(i.get("it_acrescimo"), 0));
        }
        return Math.round(s * 100) / 100.0;
    }

    /** Produto à venda: status "2" e estoque para a quantidade. */
    private static boolean disponivel(Map<String, String> p, int quantidade) {
        return p != null && "2".equals(p.get("pr_status")) && Tabelas.inteiro(p.get("pr_quantidade"), 0) >= Math.max(1, quantidade);
    }

    private static int status(Map<String, String> p) {
        return Tabelas.inteiro(p.get("pd_status"), 0);
    }

    private Map<String, String> produto(Map<String, String> item) {
        Map<String, String> p = t.achar("produtos", "pr_codigo", item.get("it_pr_codigo"));
        return p == null ? new LinkedHashMap<>() : p;
    }

    private Map<String, String> empresa(Map<String, String> pd) {
        Map<String, String> e = t.achar("empresas", "em_codigo", pd.get("pd_em_codigo"));
        return e == null ? new LinkedHashMap<>() : e;
    }

    private Map<String, String> usuario(Map<String, String> pd) {
        Map<String, String> u = t.achar("usuarios", "us_codigo", pd.get("pd_us_codigo"));
        return u == null ? new LinkedHashMap<>() : u;
    }
}
