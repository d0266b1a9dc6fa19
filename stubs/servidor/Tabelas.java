// Substituto do web service do app (servidor de stubs/): tabelas em memória carregadas do arquivo seed (JSON).
package servidor;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.Normalizer;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/** Tabelas em memória: cada linha é um mapa coluna → texto; a primeira coluna de cada tabela é o código. */
class Tabelas {

    /** Tamanho fixo de página de todas as listas paginadas por offset. */
    static final int PAGINA = 10;

    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, List<Map<String, String>>> tabelas = new LinkedHashMap<>();

    /** Lê o seed: um objeto {"tabela": [{"coluna": "valor", ...}, ...], ...}. */
    static Tabelas carregar(Path seed) throws IOException {
        Tabelas t = new Tabelas();
        JsonObject raiz = JsonParser.parseString(Files.readString(seed, StandardCharsets.UTF_8)).getAsJsonObject();
        for (Map.Entry<String, JsonElement> tabela : raiz.entrySet()) {
            List<Map<String, String>> linhas = t.tabela(tabela.getKey());
            for (JsonElement e : tabela.getValue().getAsJsonArray()) {
                Map<String, String> linha = new LinkedHashMap<>();
                for (Map.Entry<String, JsonElement> c : e.getAsJsonObject().entrySet()) {
                    linha.put(c.getKey(), texto(c.getValue()));
                }
                linhas.add(linha);
            }
        }
        return t;
    }

    /** Valor JSON como texto: null → "", números e booleanos como escritos. */
    static String texto(JsonElement v) {
        if (v == null || v.isJsonNull()) return "";
        if (v.isJsonPrimitive()) return v.getAsString();
        return v.toString();
    }

    List<Map<String, String>> tabela(String nome) {
        return tabelas.computeIfAbsent(nome, k -> new ArrayList<>());
    }

    /** Cópia das linhas de uma tabela (vazia se a tabela não existe). */
    List<Map<String, String>> copia(String nome) {
        List<Map<String, String>> c = new ArrayList<>();
        for (Map<String, String> l : tabelas.getOrDefault(nome, List.of())) c.add(new LinkedHashMap<>(l));
        return c;
    }

    List<Map<String, String>> filtrar(String nome, Predicate<Map<String, String>> p) {
        return tabela(nome).stream().filter(p).collect(Collectors.toList());
    }

    /** Primeira linha com coluna = valor, ou null. Valor "" nunca casa. */
    Map<String, String> achar(String nome, String coluna, String valor) {
        if (valor == null || valor.isEmpty()) return null;
        for (Map<String, String> l : tabela(nome)) if (valor.equals(l.get(coluna))) return l;
        return null;
    }

    /** Insere a linha com um código novo (maior código numérico + 1) na coluna indicada, que vira a primeira. */
    Map<String, String> inserir(String nome, String colunaCodigo, Map<String, String> valores) {
        int max = 0;
        for (Map<String, String> l : tabela(nome)) max = Math.max(max, inteiro(l.get(colunaCodigo), 0));
        Map<String, String> linha = new LinkedHashMap<>();
        linha.put(colunaCodigo, String.valueOf(max + 1));
        valores.forEach((k, v) -> { if (!k.equals(colunaCodigo)) linha.put(k, v == null ? "" : v); });
        tabela(nome).add(linha);
        return linha;
    }

    boolean remover(String nome, Predicate<Map<String, String>> p) {
        return tabela(nome).removeIf(p);
    }

    // ---- utilitários comuns às ações ----

    /** Agora em UTC, "yyyy-MM-dd HH:mm:ss". */
    static String agora() {
        return ZonedDateTime.now(ZoneOffset.UTC).format(DATA_HORA);
    }

    static boolean dataHoraValida(String s) {
        try {
            java.time.LocalDateTime.parse(s, DATA_HORA);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    static int inteiro(String s, int padrao) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            try {
                return (int) Double.parseDouble(s.trim());
            } catch (RuntimeException e2) {
                return padrao;
            }
        }
    }

    /** Número finito, ou null. */
    static Double numero(String s) {
        try {
            double d = Double.parseDouble(s.trim());
            return Double.isFinite(d) ? d : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    static double numero(String s, double padrao) {
        Double d = numero(s);
        return d == null ? padrao : d;
    }

    /** Linhas [offset, offset + PAGINA) da lista. */
    static <T> List<T> pagina(List<T> lista, String offset) {
        int de = Math.max(0, inteiro(offset, 0));
        if (de >= lista.size()) return new ArrayList<>();
        return new ArrayList<>(lista.subList(de, Math.min(lista.size(), de + PAGINA)));
    }

    /** Texto contém a pesquisa, sem diferença de maiúsculas nem de acentos ("" casa com tudo). */
    static boolean contem(String texto, String pesquisa) {
        return pesquisa.isBlank() || (texto != null && simples(texto).contains(simples(pesquisa.trim())));
    }

    private static String simples(String s) {
        return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /** Distância em km (haversine). */
    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Ordena (estável) pela distância de (lat, lon) até as coordenadas que a função dá para cada linha.
     * Sem lat/lon do usuário, mantém a ordem; linhas sem coordenadas vão para o fim.
     */
    static void ordenarPorDistancia(List<Map<String, String>> linhas, String lat, String lon,
                                    java.util.function.Function<Map<String, String>, String[]> coordenadas) {
        Double la = numero(lat), lo = numero(lon);
        if (la == null || lo == null) return;
        linhas.sort(Comparator.comparingDouble(l -> {
            String[] c = coordenadas.apply(l);
            Double latLinha = c == null ? null : numero(c[0]), lonLinha = c == null ? null : numero(c[1]);
            return latLinha == null || lonLinha == null ? Double.MAX_VALUE : km(la, lo, latLinha, lonLinha);
        }));
    }

    /** Nova linha só com as colunas pedidas, "" para as que faltam, a partir de uma ou mais linhas de origem. */
    @SafeVarargs
    static Map<String, String> campos(String[] colunas, Map<String, String>... origens) {
        Map<String, String> r = new LinkedHashMap<>();
        for (String c : colunas) {
            String v = "";
            for (Map<String, String> o : origens) {
                if (o != null && o.get(c) != null) { v = o.get(c); break; }
            }
            r.put(c, v);
        }
        return r;
    }
}
