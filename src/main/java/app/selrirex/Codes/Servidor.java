package app.selrirex.Codes;

public class Servidor {

    // Endereço base do web service; a propriedade "servidor" aponta para outro (ex.: o servidor de stubs/).
    public static String url() {
        return System.getProperty("servidor", "https://api.example/");
    }
}
