/*
 * Carries one product's values through paired setters and getters, with no validation or
 * conversion.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one product. Text fields are kept as given and start null, except detalhes and
 * imagem, which start empty because the list adapter compares them with "" before any set.
 */
public class DadosProdutos {
    /**
     * em_codigo, codigo_interno, gr_codigo and ct_codigo have setters but no getters, so they can
     * only be written through this class.
     */
    private String codigo, em_codigo, codigo_interno, gr_codigo, ct_codigo, nome, detalhes = "";
    private String imagem = "", status, iscurtido, isproduto, unidade, datetime;
    private double preco;
    private int quantidade;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setEm_codigo(String em_codigo) {
        this.em_codigo = em_codigo;
    }

    public void setCodigo_interno(String codigo_interno) {
        this.codigo_interno = codigo_interno;
    }

    public void setGr_codigo(String gr_codigo) {
        this.gr_codigo = gr_codigo;
    }

    public void setCt_codigo(String ct_codigo) {
        this.ct_codigo = ct_codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getDetalhes() {
        return detalhes;
    }

    /**
     * Storing null here replaces the empty default, so a reader that compares with "" gets null
     * instead.
     */
    public void setDetalhes(String detalhes) {
        this.detalhes = detalhes;
    }

    public String getImagem() {
        return imagem;
    }

    /**
     * As with detalhes, a null passed here replaces the empty default.
     */
    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Kept as text, so callers test it by string comparison, not as a boolean.
     */
    public String getIscurtido() {
        return iscurtido;
    }

    public void setIscurtido(String iscurtido) {
        this.iscurtido = iscurtido;
    }

    public String getIsproduto() {
        return isproduto;
    }

    public void setIsproduto(String isproduto) {
        this.isproduto = isproduto;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public double getPreco() {
        return preco;
    }

    /**
     * Stored as a double, so arithmetic on it can carry binary rounding error.
     */
    public void setPreco(double preco) {
        this.preco = preco;
    }

    public int getQuantidade() {
        return quantidade;
    }

    /**
     * Any int, negative included, is stored as given.
     */
    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }
}
