/*
 * Carries one address record as text, from the postal code down to the number, complement and
 * reference. Each setter stores its argument without checks, so null or "" pass through unchanged.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one delivery address. Every field is text, latitude and longitude included, kept
 * as given and null until set.
 */
public class DadosEnderecos {
    /**
     * us_codigo keeps the underscore form of its name in the getter and setter as well.
     */
    private String codigo, us_codigo, cep, pais, estado, uf, cidade, bairro, rua, numero;
    private String complemento, referencia, latitude, longitude, datetime;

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

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getPais() {
        return pais;
    }

    public void setPais(String pais) {
        this.pais = pais;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getRua() {
        return rua;
    }

    public void setRua(String rua) {
        this.rua = rua;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
    }

    public String getLatitude() {
        return latitude;
    }

    /**
     * Text, not a number. Callers must parse it, and parsing fails if it is null or not numeric.
     */
    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDatetime() {
        return datetime;
    }

    /**
     * datetime is stored as text in whatever format the caller gives; nothing here parses or
     * checks it.
     */
    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }
}
