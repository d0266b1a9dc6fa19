/*
 * Plain holder for one comment record, with a getter and setter for each field and no checks or
 * conversions. Every field starts as null and keeps whatever a setter stores.
 */
package app.selrirex.Dados;

public class DadosComentarios {
    /**
     * All values are kept as text, including the codes and datatime; nothing parses or validates
     * them here.
     */
    private String codigo, pr_codigo, autor_codigo, em_codigo, comentario, datatime, autor_nome, autor_imagem;
    /**
     * A Boolean object rather than boolean, so getIs_me returns null until set, and unboxing that
     * null into a boolean throws NullPointerException.
     */
    private Boolean is_me;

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

    public String getAutor_codigo() {
        return autor_codigo;
    }

    public void setAutor_codigo(String autor_codigo) {
        this.autor_codigo = autor_codigo;
    }

    public String getEm_codigo() {
        return em_codigo;
    }

    public void setEm_codigo(String em_codigo) {
        this.em_codigo = em_codigo;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public String getDatatime() {
        return datatime;
    }

    public void setDatatime(String datatime) {
        this.datatime = datatime;
    }

    public String getAutor_nome() {
        return autor_nome;
    }

    public void setAutor_nome(String autor_nome) {
        this.autor_nome = autor_nome;
    }

    public String getAutor_imagem() {
        return autor_imagem;
    }

    public void setAutor_imagem(String autor_imagem) {
        this.autor_imagem = autor_imagem;
    }

    public Boolean getIs_me() {
        return is_me;
    }

    public void setIs_me(Boolean is_me) {
        this.is_me = is_me;
    }
}
