/*
 * Holds the code, name and image of one category as text, through a getter and setter for each
 * field.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one category. All fields start null.
 */
public class DadosCategoria {
    private String codigo, nome, imagem;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }
}
