// Substituto do web service do app (servidor de stubs/): crud-produtos.php, crud-empresas.php, crud-comentarios.php, actions.php.
package servidor;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Produtos, empresas, comentários, categorias, imagens, curtidas, favoritas e visitas. */
class Catalogo {

    private static final String[] LISTA_PRODUTOS = {"pr_codigo", "pr_imagem", "pr_nome", "pr_detalhes", "pr_preco"};
    private static final String[] PRODUTO = {"pr_codigo", "pr_em_codigo", "pr_codigo_interno", "pr_gr_codigo",
            "pr_ct_codigo", "pr_isproduto", "pr_nome", "pr_detalhes", "pr_preco", "pr_quantidade", "pr_unidade",
            "pr_imagem", "pr_status", "pr_datetime", "is_curtido", "em_nome", "em_imagem", "em_status"};
    private static final String[] OPCAO = {"op_codigo", "op_pr_codigo", "op_cor", "op_nome", "op_acrescimo"};
    private static final String[] EMPRESA = {"em_codigo", "em_cnpj", "em_ie", "em_razao", "em_nome", "em_imagem",
            "em_banner", "em_categoria", "em_email", "em_fone", "em_celular", "em_site", "em_instagram", "em_facebook",
            "em_youtube", "em_linkedin", "em_cep", "em_pais", "em_estado", "em_uf", "em_cidade", "em_bairro", "em_rua",
            "em_numero", "em_latitude", "em_longitude", "em_status", "em_online", "em_firebase", "em_min_pedido",
            "em_atd_domiciliar", "is_favorito", "count_favorito", "count_notas"};
    private static final String[] LISTA_EMPRESAS = {"em_codigo", "em_nome", "em_cidade", "em_imagem", "em_online"};
    private static final String[] HORARIO = {"hr_codigo", "hr_em_codigo", "hr_domingo", "hr_segunda", "hr_terca",
            "hr_quarta", "hr_quinta", "hr_sexta", "hr_sabado"};
    private static final String[] GRUPO = {"gr_codigo", "gr_em_codigo", "gr_nome"};
    private static final String[] COMENTARIO = {"cm_codigo", "cm_pr_codigo", "cm_em_codigo", "cm_us_codigo",
            "cm_comentario", "cm_datetime", "us_nome", "us_imagem", "em_nome", "em_imagem"};
    private static final String[] CATEGORIA = {"ct_codigo", "ct_nome", "ct_imagem"};
    private static final String[] IMAGEM = {"im_codigo", "im_pr_codigo", "im_nome"};
    private static final String[] PROMOCAO = {"pm_codigo", "pm_imagem"};

    private final Tabelas t;

    Catalogo(Tabelas t) {
        this.t = t;
    }

    Map<String, Object> produtos(String acao, ServidorWeb.Corpo c) {
        switch (acao) {
            case "LST_PRODUTOS": {
                String ct = c.s("ct_codigo");
                List<Map<String, String>> lista = t.filtrar("produtos", p -> (ct.isEmpty() || ct.equals(p.get("pr_ct_codigo")))
                        && pesquisa(p, c.s("pesquisa")));
                Tabelas.ordenarPorDistancia(lista, c.s("us_latitude"), c.s("us_longitude"), p -> {
                    Map<String, String> e = t.achar("empresas", "em_codigo", p.get("pr_em_codigo"));
                    return e == null ? null : new String[]{e.get("em_latitude"), e.get("em_longitude")};
                });
                return pagina("tb_produtos", lista, c, LISTA_PRODUTOS);
            }
            case "LST_GRUPOS": {
                String em = c.s("em_codigo"), gr = c.s("gr_codigo");
                List<Map<String, String>> lista = t.filtrar("produtos", p -> em.equals(p.get("pr_em_codigo"))
                        && (gr.isEmpty() || gr.equals(p.get("pr_gr_codigo"))) && pesquisa(p, c.s("pesquisa")));
                return pagina("tb_produtos", lista, c, LISTA_PRODUTOS);
            }
            case "LST_CURTIDOS": {
                String us = c.s("us_codigo");
                List<Map<String, String>> lista = new ArrayList<>();
                List<Map<String, String>> curtidas = t.filtrar("curtidas", l -> !us.isEmpty() && us.equals(l.get("cu_us_codigo")));
                for (int i = curtidas.size() - 1; i >= 0; i--) { // a mais recente primeiro
                    Map<String, String> p = t.achar("produtos", "pr_codigo", curtidas.get(i).get("cu_pr_codigo"));
                    if (p != null && Tabelas.contem(p.get("pr_nome"), c.s("pesquisa"))) lista.add(p);
                }
                return pagina("tb_produtos", lista, c, LISTA_PRODUTOS);
            }
            case "EXB_PRODUTO": {
                List<Map<String, String>> linhas = new ArrayList<>();
                Map<String, String> p = t.achar("produtos", "pr_codigo", c.s("pr_codigo"));
                if (p != null) {
                    Map<String, String> extra = new LinkedHashMap<>();
                    extra.put("is_curtido", String.valueOf(curtiu(c.s("us_codigo"), p.get("pr_codigo"))));
                    linhas.add(Tabelas.campos(PRODUTO, p, extra, t.achar("empresas", "em_codigo", p.get("pr_em_codigo"))));
                }
                return Usuarios.resposta("tb_produtos", linhas);
            }
            case "LST_OPCOES_PRODUTOS": {
                String pr = c.s("pr_codigo");
                return todas("tb_opcoes", t.filtrar("opcoes", o -> pr.equals(o.get("op_pr_codigo"))), OPCAO);
            }
            default: return null;
        }
    }

    Map<String, Object> empresas(String acao, ServidorWeb.Corpo c) {
        String em = c.s("em_codigo");
        switch (acao) {
            case "EXB_EMPRESA": {
                List<Map<String, String>> linhas = new ArrayList<>();
                Map<String, String> e = t.achar("empresas", "em_codigo", em);
                if (e != null) {
                    String us = c.s("us_codigo");
                    List<Map<String, String>> seguidores = t.filtrar("favoritas", f -> em.equals(f.get("fa_em_codigo")));
                    Map<String, String> extra = new LinkedHashMap<>();
                    extra.put("is_favorito", String.valueOf(!us.isEmpty() && seguidores.stream().anyMatch(f -> us.equals(f.get("fa_us_codigo")))));
                    extra.put("count_favorito", String.valueOf(seguidores.size()));
                    extra.put("count_notas", mediaNotas(t, em));
                    linhas.add(Tabelas.campos(EMPRESA, extra, e));
                }
                return Usuarios.resposta("tb_empresas", linhas);
            }
            case "LST_HORARIO":
                return todas("tb_horario", t.filtrar("horarios", h -> em.equals(h.get("hr_em_codigo"))), HORARIO);
            case "LST_GRUPOS":
                return todas("tb_grupo", t.filtrar("grupos", g -> em.equals(g.get("gr_em_codigo"))), GRUPO);
            case "LST_EMPRESAS": {
                String ct = c.s("ct_codigo");
                List<Map<String, String>> lista = t.filtrar("empresas", e -> ct.isEmpty() || ct.equals(e.get("em_ct_codigo")));
                Tabelas.ordenarPorDistancia(lista, c.s("us_latitude"), c.s("us_longitude"),
                        e -> new String[]{e.get("em_latitude"), e.get("em_longitude")});
                return pagina("tb_empresas", lista, c, LISTA_EMPRESAS);
            }
            default: return null;
        }
    }

    Map<String, Object> comentarios(String acao, ServidorWeb.Corpo c) {
        switch (acao) {
            case "LST_COMENTARIOS": {
                String pr = c.s("pr_codigo");
                List<Map<String, String>> lista = t.filtrar("comentarios", m -> pr.equals(m.get("cm_pr_codigo")));
                lista.sort(Comparator.comparing((Map<String, String> m) -> m.get("cm_datetime"))
                        .thenComparingInt(m -> Tabelas.inteiro(m.get("cm_codigo"), 0)).reversed());
                List<Map<String, String>> linhas = new ArrayList<>();
                for (Map<String, String> m : Tabelas.pagina(lista, c.s("offset"))) {
                    Map<String, String> u = t.achar("usuarios", "us_codigo", m.get("cm_us_codigo"));
                    Map<String, String> autor = new LinkedHashMap<>();
                    autor.put("us_nome", u == null ? "" : u.get("us_nome"));
                    autor.put("us_imagem", u == null ? "" : u.get("us_imagem"));
                    linhas.add(Tabelas.campos(COMENTARIO, m, autor, t.achar("empresas", "em_codigo", m.get("cm_em_codigo"))));
                }
                return Usuarios.resposta("tb_comentarios", linhas);
            }
            case "ADD_COMENTARIOS": {
                Map<String, String> p = t.achar("produtos", "pr_codigo", c.s("cm_pr_codigo"));
                Map<String, String> u = t.achar("usuarios", "us_codigo", c.s("cm_us_codigo"));
                String texto = c.s("cm_comentario").trim();
                if (p == null || u == null || texto.isEmpty()) return Usuarios.resposta("tb_comentarios", new ArrayList<>());
                Map<String, String> novo = new LinkedHashMap<>();
                novo.put("cm_pr_codigo", p.get("pr_codigo"));
                novo.put("cm_em_codigo", p.get("pr_em_codigo"));
                novo.put("cm_us_codigo", u.get("us_codigo"));
                novo.put("cm_comentario", texto);
                novo.put("cm_datetime", Tabelas.agora());
                Map<String, String> m = t.inserir("comentarios", "cm_codigo", novo);
                return Usuarios.resposta("tb_comentarios", Tabelas.campos(COMENTARIO, m, u, t.achar("empresas", "em_codigo", m.get("cm_em_codigo"))));
            }
            case "RMV_COMENTARIOS": {
                String cm = c.s("cm_codigo");
                t.remover("comentarios", m -> cm.equals(m.get("cm_codigo")));
                return new LinkedHashMap<>();
            }
            default: return null;
        }
    }

    /** actions.php: quatro estilos de corpo (exb_imagens, lst_categoria_*, lst_promocoes, action). */
    Map<String, Object> actions(ServidorWeb.Corpo c) {
        if (c.tem("exb_imagens")) {
            String pr = c.s("exb_imagens");
            return todas("tb_imagens", t.filtrar("imagens", i -> pr.equals(i.get("im_pr_codigo"))), IMAGEM);
        }
        if (c.tem("lst_categoria_produtos")) return todas("tb_categoria_produtos", t.tabela("categorias_produtos"), CATEGORIA);
        if (c.tem("lst_categoria_empresas")) return todas("tb_categoria_empresas", t.tabela("categorias_empresas"), CATEGORIA);
        if (c.tem("lst_promocoes")) return todas("tb_promocoes", t.tabela("promocoes"), PROMOCAO);
        String us = c.s("us_codigo"), pr = c.s("pr_codigo"), em = c.s("em_codigo");
        boolean usuario = t.achar("usuarios", "us_codigo", us) != null;
        boolean produto = t.achar("produtos", "pr_codigo", pr) != null;
        boolean empresa = t.achar("empresas", "em_codigo", em) != null;
        switch (c.s("action")) {
            case "ADD_CURTIDA":
                if (usuario && produto && !curtiu(us, pr)) t.inserir("curtidas", "cu_codigo", Map.of("cu_pr_codigo", pr, "cu_us_codigo", us));
                break;
            case "RMV_CURTIDA":
                t.remover("curtidas", l -> us.equals(l.get("cu_us_codigo")) && pr.equals(l.get("cu_pr_codigo")));
                break;
            case "ADD_FAVORITA":
                if (usuario && empresa && t.filtrar("favoritas", f -> us.equals(f.get("fa_us_codigo")) && em.equals(f.get("fa_em_codigo"))).isEmpty()) {
                    t.inserir("favoritas", "fa_codigo", Map.of("fa_em_codigo", em, "fa_us_codigo", us));
                }
                break;
            case "RMV_FAVORITA":
                t.remover("favoritas", f -> us.equals(f.get("fa_us_codigo")) && em.equals(f.get("fa_em_codigo")));
                break;
            case "ADD_VISITA":
                if (usuario && empresa) t.inserir("visitas", "vi_codigo", Map.of("vi_em_codigo", em, "vi_us_codigo", us, "vi_datetime", Tabelas.agora()));
                break;
            default:
                break;
        }
        return new LinkedHashMap<>();
    }

    /** Média das notas (> 0) dos pedidos da empresa, "0" sem nenhuma. */
    static String mediaNotas(Tabelas t, String em) {
        List<Map<String, String>> notas = Pedidos.avaliados(t, em);
        if (notas.isEmpty()) return "0";
        return String.valueOf(notas.stream().mapToInt(p -> Tabelas.inteiro(p.get("pd_nota"), 0)).average().orElse(0));
    }

    private boolean curtiu(String us, String pr) {
        return !us.isEmpty() && !t.filtrar("curtidas", l -> us.equals(l.get("cu_us_codigo")) && pr.equals(l.get("cu_pr_codigo"))).isEmpty();
    }

    private static boolean pesquisa(Map<String, String> p, String texto) {
        return Tabelas.contem(p.get("pr_nome"), texto) || Tabelas.contem(p.get("pr_detalhes"), texto);
    }

    private static Map<String, Object> pagina(String chave, List<Map<String, String>> lista, ServidorWeb.Corpo c, String[] colunas) {
        return todas(chave, Tabelas.pagina(lista, c.s("offset")), colunas);
    }

    private static Map<String, Object> todas(String chave, List<Map<String, String>> lista, String[] colunas) {
        List<Map<String, String>> linhas = new ArrayList<>();
        for (Map<String, String> l : lista) linhas.add(Tabelas.campos(colunas, l));
        return Usuarios.resposta(chave, linhas);
    }
}
