/*
 * Carries one order item's values between the code that fills it and the code that reads it,
 * through paired setters and getters. Nothing is checked, converted or computed here, so any total
 * or availability rule has to be applied by the caller.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one order item. Text fields are kept as given and start null; status is the
 * status of the order the item belongs to.
 */
public class DadosItens {
    /**
     * pd_codigo has a setter but no getter, so a value stored there can't be read back through
     * this class; isproduto and status are text, so callers test them by string comparison.
     */
    private String codigo, pd_codigo, pr_codigo, nome, nome_opcoes, cor, unidade, isproduto, status;
    private String contato;
    /**
     * quantidade and limite start at 0 and take any int, negative included, and nothing here keeps
     * quantidade within limite.
     */
    private int quantidade, limite;
    /**
     * Stored as doubles, so sums of preco and acrescimo can carry binary rounding error; no
     * rounding is done here.
     */
    private double preco, acrescimo;
    /**
     * disponivel is false until setDisponivel(true) is called.
     */
    private boolean disponivel;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setPd_codigo(String pd_codigo) {
        this.pd_codigo = pd_codigo;
    }

    public String getPr_codigo() {
        return pr_codigo;
    }

    public void setPr_codigo(String pr_codigo) {
        this.pr_codigo = pr_codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNome_opcoes() {
        return nome_opcoes;
    }

    public void setNome_opcoes(String nome_opcoes) {
        this.nome_opcoes = nome_opcoes;
    }

    public String getCor() {
        return cor;
    }

    public void setCor(String cor) {
        this.cor = cor;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    /**
     * Returns the flag as stored text; null means it was never set.
     */
    public String getIsproduto() {
        return isproduto;
    }

    public void setIsproduto(String isproduto) {
        this.isproduto = isproduto;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getContato() {
        return contato;
    }

    public void setContato(String contato) {
        this.contato = contato;
    }

    public int getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(int quantidade) {
        this.quantidade = quantidade;
    }

    public int getLimite() {
        return limite;
    }

    public void setLimite(int limite) {
        this.limite = limite;
    }

    public double getPreco() {
        return preco;
    }

    public void setPreco(double preco) {
        this.preco = preco;
    }

    public double getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(double acrescimo) {
        this.acrescimo = acrescimo;
    }

    public boolean isDisponivel() {
        return disponivel;
    }

    public void setDisponivel(boolean disponivel) {
        this.disponivel = disponivel;
    }
}
