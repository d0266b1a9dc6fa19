package app.selrirex.Dados;

/**
 * Plain holder for one product group of a company (one tab). codigo is "" for the "all"
 * group. All fields start null.
 */
public class DadosGrupos {
    private String codigo, gr_em_codigo, nome;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getGr_em_codigo() {
        return gr_em_codigo;
    }

    public void setGr_em_codigo(String gr_em_codigo) {
        this.gr_em_codigo = gr_em_codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }
}
