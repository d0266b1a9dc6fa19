// Substituto do web service do app (servidor de stubs/): crud-usuarios.php e crud-enderecos.php.
package servidor;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/** Contas (cadastro por código, login por token, perfil, senha, foto) e endereços. */
class Usuarios {

    private static final String[] USUARIO = {"us_codigo", "us_en_codigo", "us_nome", "us_imagem", "us_genero",
            "us_phone", "us_nascimento", "us_login", "us_token"};
    private static final String[] LOGIN = {"us_codigo", "us_en_codigo", "us_nome", "us_imagem", "us_genero",
            "us_phone", "us_nascimento", "us_login", "us_token", "en_rua", "en_numero", "en_latitude", "en_longitude"};
    static final String[] ENDERECO = {"en_codigo", "en_us_codigo", "en_cep", "en_pais", "en_estado", "en_uf",
            "en_cidade", "en_bairro", "en_rua", "en_numero", "en_complemento", "en_referencia", "en_longitude",
            "en_latitude", "en_datetime"};

    private final SecureRandom aleatorio = new SecureRandom();
    private final Tabelas t;
    private final Path pastaFotos;

    Usuarios(Tabelas t, Path pastaFotos) {
        this.t = t;
        this.pastaFotos = pastaFotos;
    }

    Map<String, Object> usuarios(String acao, ServidorWeb.Corpo c) {
        switch (acao) {
            case "CNF_USUARIOS": {
                String login = c.s("login").trim();
                String retorno = login.isEmpty() ? "erro" : porLogin(login) != null ? "jaexiste"
                        : c.s("codigo").isEmpty() ? novoCodigo(login, "cadastro") : conferir(login, "cadastro", c.s("codigo"));
                return resposta("tb_usuarios", Map.of("retorno", retorno));
            }
            case "COD_USUARIOS": {
                String email = c.s("email").trim();
                String retorno = email.isEmpty() ? "erro" : porLogin(email) == null ? "noexiste"
                        : c.s("codigo").isEmpty() ? novoCodigo(email, "recuperacao") : conferir(email, "recuperacao", c.s("codigo"));
                return resposta("tb_usuarios", Map.of("retorno", retorno));
            }
            case "ADD_USUARIOS": return cadastrar(c);
            case "LGN_USUARIOS": {
                Map<String, String> u = porLogin(c.s("login"));
                if (u == null || c.s("senha").isEmpty() || !c.s("senha").equals(u.get("us_senha"))) {
                    return resposta("tb_usuarios", Tabelas.campos(LOGIN));
                }
                u.put("us_token", novoToken());
                return resposta("tb_usuarios", Tabelas.campos(LOGIN, u, t.achar("enderecos", "en_codigo", u.get("us_en_codigo"))));
            }
            case "VSN_USUARIOS": {
                Map<String, String> u = porToken(c.s("us_token"));
                boolean certa = u != null && c.s("us_senha").equals(u.get("us_senha"));
                return resposta("tb_usuarios", Map.of("result", String.valueOf(certa)));
            }
            case "EDT_USUARIOS": {
                Map<String, String> u = porToken(c.s("us_token"));
                String nascimento = dataIso(c.s("us_nascimento"));
                String nome = c.s("us_nome").trim();
                if (u == null || nome.isEmpty() || nascimento == null) {
                    return resposta("tb_usuarios", Tabelas.campos(USUARIO));
                }
                u.put("us_nome", nome);
                u.put("us_genero", genero(c.s("us_genero")));
                u.put("us_phone", c.s("us_phone"));
                u.put("us_nascimento", nascimento);
                return resposta("tb_usuarios", Tabelas.campos(USUARIO, u));
            }
            case "IMG_USUARIOS": return foto(c);
            case "SNH_USUARIOS": {
                // Recuperação manda "email" e o "codigo" de COD_USUARIOS; o perfil manda "login", o token e a senha atual.
                boolean recuperacao = !c.s("email").isEmpty();
                String chave = recuperacao ? c.s("email") : c.s("login");
                Map<String, String> u = porLogin(chave);
                String senha = c.s("senha");
                boolean ok = u != null && !senha.isEmpty() && (recuperacao ? usarCodigo(chave, "recuperacao", c.s("codigo"))
                        : c.s("us_token").equals(u.get("us_token")) && !c.s("us_token").isEmpty()
                        && c.s("us_senha").equals(u.get("us_senha")));
                if (ok) u.put("us_senha", senha);
                return resposta("tb_usuarios", Map.of("retorno", ok ? "" : "erro"));
            }
            default: return null;
        }
    }

    Map<String, Object> enderecos(String acao, ServidorWeb.Corpo c) {
        switch (acao) {
            case "LST_ENDERECOS": {
                Map<String, String> u = t.achar("usuarios", "us_codigo", c.s("us_codigo"));
                List<Map<String, String>> lista = new ArrayList<>();
                if (u != null) {
                    for (Map<String, String> e : t.filtrar("enderecos", e -> u.get("us_codigo").equals(e.get("en_us_codigo")))) {
                        if (e.get("en_codigo").equals(u.get("us_en_codigo"))) lista.add(0, e);
                        else lista.add(e);
                    }
                }
                List<Map<String, String>> linhas = new ArrayList<>();
                for (Map<String, String> e : Tabelas.pagina(lista, c.s("offset"))) linhas.add(Tabelas.campos(ENDERECO, e));
                return resposta("tb_enderecos", linhas);
            }
            case "SLC_ENDERECOS": {
                Map<String, String> u = t.achar("usuarios", "us_codigo", c.s("us_codigo"));
                Map<String, String> e = t.achar("enderecos", "en_codigo", c.s("en_codigo"));
                if (u != null && e != null && u.get("us_codigo").equals(e.get("en_us_codigo"))) {
                    u.put("us_en_codigo", e.get("en_codigo"));
                }
                return new LinkedHashMap<>();
            }
            case "RMV_ENDERECOS": {
                String en = c.s("en_codigo");
                boolean atual = !t.filtrar("usuarios", u -> en.equals(u.get("us_en_codigo"))).isEmpty();
                if (!atual) t.remover("enderecos", e -> en.equals(e.get("en_codigo")));
                return new LinkedHashMap<>();
            }
            case "ADD_ENDERECOS": {
                Map<String, String> u = t.achar("usuarios", "us_codigo", c.s("en_us_codigo"));
                if (u == null || c.s("en_rua").trim().isEmpty()) return resposta("tb_enderecos", Map.of("en_codigo", ""));
                Map<String, String> novo = new LinkedHashMap<>();
                for (String col : ENDERECO) novo.put(col, c.s(col));
                novo.put("en_datetime", Tabelas.agora());
                Map<String, String> e = t.inserir("enderecos", "en_codigo", novo);
                u.put("us_en_codigo", e.get("en_codigo"));
                return resposta("tb_enderecos", Tabelas.campos(ENDERECO, e));
            }
            default: return null;
        }
    }

    private Map<String, Object> cadastrar(ServidorWeb.Corpo c) {
        String login = c.s("us_login").trim();
        String nascimento = dataIso(c.s("us_nascimento"));
        if (login.isEmpty() || porLogin(login) != null || c.s("us_senha").isEmpty() || c.s("us_nome").isBlank()
                || nascimento == null || !usarCodigo(login, "cadastro", c.s("codigo"))) {
            return resposta("tb_usuarios", new ArrayList<Map<String, String>>());
        }
        Map<String, String> novo = new LinkedHashMap<>();
        novo.put("us_login", login);
        novo.put("us_senha", c.s("us_senha"));
        novo.put("us_nome", c.s("us_nome").trim());
        novo.put("us_genero", genero(c.s("us_genero")));
        novo.put("us_phone", c.s("us_phone"));
        novo.put("us_nascimento", nascimento);
        novo.put("us_imagem", "");
        novo.put("us_en_codigo", "");
        novo.put("us_token", "");
        return resposta("tb_usuarios", Tabelas.campos(USUARIO, t.inserir("usuarios", "us_codigo", novo)));
    }

    /** Grava a foto (Base64 com quebras de linha) na pasta do servidor e a põe no perfil do dono do token. */
    private Map<String, Object> foto(ServidorWeb.Corpo c) {
        Map<String, String> u = porToken(c.s("token"));
        String nome = "";
        if (u != null) {
            try {
                byte[] bytes = Base64.getMimeDecoder().decode(c.s("imagem"));
                if (bytes.length > 0) {
                    String arquivo = "usuario_" + u.get("us_codigo") + "_" + System.currentTimeMillis() + ".jpg";
                    Files.write(pastaFotos.resolve(arquivo), bytes);
                    u.put("us_imagem", arquivo);
                    nome = arquivo;
                }
            } catch (IllegalArgumentException | IOException e) {
                nome = "";
            }
        }
        return resposta("tb_usuarios", Map.of("imagem", nome));
    }

    private Map<String, String> porLogin(String login) {
        String l = login.trim();
        if (l.isEmpty()) return null;
        for (Map<String, String> u : t.tabela("usuarios")) if (l.equalsIgnoreCase(u.get("us_login"))) return u;
        return null;
    }

    private Map<String, String> porToken(String token) {
        return t.achar("usuarios", "us_token", token);
    }

    /**
     * Gera um código de 6 dígitos para o e-mail (substitui um anterior do mesmo tipo) e o guarda, como se o mandasse
     * por e-mail: o app não o recebe, só "ok".
     */
    private String novoCodigo(String login, String tipo) {
        String codigo = String.format("%06d", aleatorio.nextInt(1_000_000));
        t.remover("codigos", l -> l.get("cd_login").equalsIgnoreCase(login) && tipo.equals(l.get("cd_tipo")));
        Map<String, String> linha = new LinkedHashMap<>();
        linha.put("cd_login", login);
        linha.put("cd_tipo", tipo);
        linha.put("cd_codigo", codigo);
        linha.put("cd_datetime", Tabelas.agora());
        t.tabela("codigos").add(linha);
        return "ok";
    }

    /** "ok" se o código digitado é o emitido para o e-mail, senão "invalido" (não o consome). */
    private String conferir(String login, String tipo, String digitado) {
        return t.filtrar("codigos", codigoDigitado(login, tipo, digitado)).isEmpty() ? "invalido" : "ok";
    }

    /** Consome o código digitado se é o emitido para o e-mail; false se não confere. */
    private boolean usarCodigo(String login, String tipo, String digitado) {
        return t.remover("codigos", codigoDigitado(login, tipo, digitado));
    }

    private static Predicate<Map<String, String>> codigoDigitado(String login, String tipo, String digitado) {
        return l -> l.get("cd_login").equalsIgnoreCase(login.trim()) && tipo.equals(l.get("cd_tipo"))
                && l.get("cd_codigo").equals(digitado);
    }

    private String novoToken() {
        byte[] b = new byte[16];
        aleatorio.nextBytes(b);
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    /** "Masculino"/"Feminino" (ou "m"/"f") → "m"/"f". */
    private static String genero(String g) {
        return g.trim().toLowerCase().startsWith("m") ? "m" : "f";
    }

    /** "dd/MM/yyyy" → "yyyy-MM-dd" (null se não for uma data válida); aceita também "yyyy-MM-dd". */
    static String dataIso(String s) {
        String[] p = s.trim().split("/");
        try {
            if (p.length != 3) return java.time.LocalDate.parse(s.trim()).toString();
            return java.time.LocalDate.of(Integer.parseInt(p[2].trim()), Integer.parseInt(p[1].trim()),
                    Integer.parseInt(p[0].trim())).toString();
        } catch (RuntimeException e) {
            return null;
        }
    }

    static Map<String, Object> resposta(String chave, Map<String, String> linha) {
        List<Map<String, String>> linhas = new ArrayList<>();
        linhas.add(new LinkedHashMap<>(linha));
        return resposta(chave, linhas);
    }

    static Map<String, Object> resposta(String chave, List<Map<String, String>> linhas) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put(chave, linhas);
        return r;
    }
}
