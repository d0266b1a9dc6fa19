/*
 * Carries one option's values through paired setters and getters, with no validation or
 * conversion.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one product option. cor is a colour string for Color.parseColor; acrescimo
 * starts 0.
 */
public class DadosOpcoes {
    private String codigo, pr_codigo, nome, cor;
    private double acrescimo;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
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

    public String getCor() {
        return cor;
    }

    /**
     * The colour is stored unchecked, so a malformed value only fails later, when Color.parseColor
     * reads it.
     */
    public void setCor(String cor) {
        this.cor = cor;
    }

    public double getAcrescimo() {
        return acrescimo;
    }

    /**
     * Any double is accepted, negative included.
     */
    public void setAcrescimo(double acrescimo) {
        this.acrescimo = acrescimo;
    }
}
