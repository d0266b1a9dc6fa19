// Substituto do web service do app (servidor de stubs/): HTTP em com.sun.net.httpserver, só em 127.0.0.1.
package servidor;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Servidor que substitui o web service do app: atende POST /webservice/v1/&lt;arquivo&gt;.php (JSON),
 * GET /json/estados_cidades.json e GET /admin/imagens/&lt;nome&gt;, sobre tabelas em memória lidas do seed.
 */
public class ServidorWeb {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private final Tabelas tabelas;
    private final Path pastaSeed;
    private final Path pastaFotos;
    private final Usuarios usuarios;
    private final Catalogo catalogo;
    private final Pedidos pedidos;

    private ServidorWeb(HttpServer http, Tabelas tabelas, Path pastaSeed, Path pastaFotos) {
        this.http = http;
        this.tabelas = tabelas;
        this.pastaSeed = pastaSeed;
        this.pastaFotos = pastaFotos;
        this.usuarios = new Usuarios(tabelas, pastaFotos);
        this.catalogo = new Catalogo(tabelas);
        this.pedidos = new Pedidos(tabelas);
    }

    /** Sobe o servidor em 127.0.0.1:porta (0 = uma porta livre) com as tabelas do seed. */
    public static ServidorWeb iniciar(int porta, Path seed) throws IOException {
        Tabelas tabelas = Tabelas.carregar(seed);
        Path pastaSeed = seed.toAbsolutePath().getParent();
        Path fotos = Files.createTempDirectory("selrirex-fotos");
        // Sem TCP_NODELAY o HttpServer do JDK atrasa cada resposta ~40 ms (Nagle); lido ao criar o primeiro servidor.
        if (System.getProperty("sun.net.httpserver.nodelay") == null) System.setProperty("sun.net.httpserver.nodelay", "true");
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), porta), 0);
        ServidorWeb s = new ServidorWeb(http, tabelas, pastaSeed, fotos);
        http.createContext("/", s::atender);
        http.start();
        return s;
    }

    public int porta() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + porta() + "/";
    }

    /** Para o servidor e apaga a pasta das fotos enviadas. */
    public void parar() {
        http.stop(0);
        try (Stream<Path> arquivos = Files.walk(pastaFotos)) {
            arquivos.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException ignorado) {
            // pasta temporária: o sistema a limpa depois
        }
    }

    /** Cópia das linhas de uma tabela (todo valor é texto), para os testes lerem o estado. */
    public List<Map<String, String>> linhas(String tabela) {
        synchronized (tabelas) {
            return tabelas.copia(tabela);
        }
    }

    /** Argumentos: porta (padrão 8080) e arquivo seed (padrão stubs/seed.json). */
    public static void main(String[] args) throws IOException {
        int porta = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path seed = args.length > 1 ? Paths.get(args[1])
                : Files.exists(Paths.get("stubs", "seed.json")) ? Paths.get("stubs", "seed.json") : Paths.get("seed.json");
        ServidorWeb s = iniciar(porta, seed);
        Runtime.getRuntime().addShutdownHook(new Thread(s::parar));
        System.out.println("Servidor substituto do web service em " + s.url() + " (seed " + seed + ")");
    }

    // ---- HTTP ----

    private void atender(HttpExchange ex) throws IOException {
        try (ex) {
            String caminho = ex.getRequestURI().getPath();
            if (caminho.startsWith("/webservice/v1/") && caminho.endsWith(".php")) {
                String arquivo = caminho.substring("/webservice/v1/".length(), caminho.length() - 4);
                Corpo corpo = new Corpo(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                Map<String, Object> resposta;
                synchronized (tabelas) {
                    resposta = executar(arquivo, corpo);
                }
                enviar(ex, 200, "application/json; charset=utf-8", GSON.toJson(resposta).getBytes(StandardCharsets.UTF_8));
            } else if (caminho.equals("/json/estados_cidades.json")) {
                arquivo(ex, pastaSeed.resolve("json").resolve("estados_cidades.json"), "application/json; charset=utf-8");
            } else if (caminho.startsWith("/admin/imagens/")) {
                String nome = caminho.substring("/admin/imagens/".length());
                if (!nome.matches("[A-Za-z0-9._-]+") || nome.startsWith(".")) {
                    enviar(ex, 404, "text/plain", new byte[0]);
                    return;
                }
                Path foto = pastaFotos.resolve(nome);
                arquivo(ex, Files.isRegularFile(foto) ? foto : pastaSeed.resolve("imagens").resolve(nome), tipoImagem(nome));
            } else {
                enviar(ex, 404, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Encaminha a ação pela chave discriminadora do arquivo .php; ação desconhecida → {}. */
    private Map<String, Object> executar(String arquivo, Corpo c) {
        Map<String, Object> r = switch (arquivo) {
            case "crud-usuarios" -> usuarios.usuarios(c.s("crud_usuarios"), c);
            case "crud-enderecos" -> usuarios.enderecos(c.s("crud_enderecos"), c);
            case "crud-produtos" -> catalogo.produtos(c.s("crud_produtos"), c);
            case "crud-empresas" -> catalogo.empresas(c.s("crud_empresas"), c);
            case "crud-comentarios" -> catalogo.comentarios(c.s("crud_comentarios"), c);
            case "actions" -> catalogo.actions(c);
            case "crud-pedidos" -> pedidos.pedidos(c.s("crud_pedidos"), c);
            case "crud-itens" -> pedidos.itens(c.s("crud_itens"), c);
            default -> null;
        };
        return r == null ? new LinkedHashMap<>() : r;
    }

    private static void arquivo(HttpExchange ex, Path p, String tipo) throws IOException {
        if (Files.isRegularFile(p)) enviar(ex, 200, tipo, Files.readAllBytes(p));
        else enviar(ex, 404, "text/plain", new byte[0]);
    }

    private static String tipoImagem(String nome) {
        String n = nome.toLowerCase();
        return n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif" : "image/jpeg";
    }

    private static void enviar(HttpExchange ex, int status, String tipo, byte[] corpo) throws IOException {
        ex.getResponseHeaders().set("Content-Type", tipo);
        ex.sendResponseHeaders(status, corpo.length == 0 ? -1 : corpo.length);
        if (corpo.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(corpo);
            }
        }
    }

    /** Corpo JSON de uma requisição: s(chave) dá o texto, "" para ausente ou null; corpo inválido conta como {}. */
    static class Corpo {
        private final JsonObject json;

        Corpo(String texto) {
            JsonObject o;
            try {
                JsonElement e = JsonParser.parseString(texto);
                o = e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
            } catch (RuntimeException e) {
                o = new JsonObject();
            }
            json = o;
        }

        String s(String chave) {
            return Tabelas.texto(json.get(chave));
        }

        boolean tem(String chave) {
            return json.has(chave);
        }
    }
}
