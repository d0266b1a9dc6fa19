/*
 * Plain holder for an image record, with a getter and setter for each text field and no
 * validation.
 */
package app.selrirex.Dados;

public class DadosImagens {
    /**
     * principal and datetime are plain text too; nothing here interprets them.
     */
    private String codigo, us_codigo, pr_codigo, nome, principal, datetime;

    /**
     * Explicit no-arg constructor; every field starts as null.
     */
    public DadosImagens(){}

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getUs_codigo() {
        return us_codigo;
    }

    public void setUs_codigo(String us_codigo) {
        this.us_codigo = us_codigo;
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

    public String getPrincipal() {
        return principal;
    }

    public void setPrincipal(String principal) {
        this.principal = principal;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
