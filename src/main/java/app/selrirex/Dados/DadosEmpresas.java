/*
 * Carries one company's data between the web service reply and the screens, as text plus two
 * flags. Setters store their argument as given, without checks, and getters return the last value
 * set. CategoriaEmpresasActivity fills only codigo, nome, cidade, imagem and online from the list
 * reply, so every other field stays null for objects built there.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one company. Text fields are kept verbatim (latitude, longitude and the counts
 * are parsed by the callers) and start null; online and atdDomiciliar start false.
 */
public class DadosEmpresas {
    /**
     * codigo is the key CategoriaEmpresasActivity reads from "em_codigo"; nome, imagem and cidade
     * come from "em_nome", "em_imagem" and "em_cidade".
     */
    private String codigo, cnpj, ie, razao, nome, imagem, banner, categoria, celular, email, fone;
    private String site, instagram, facebook, youtube, linkedin, cep, pais, estado, uf, cidade;
    /**
     * isFavorito is a String, not a boolean, so callers must compare its text themselves.
     */
    private String bairro, rua, numero, latitude, longitude, status, firebase, isFavorito;
    private String countFavoritos, countNotas;
    /**
     * Unlike the text fields, these cannot be null and read false until set.
     */
    private boolean online, atdDomiciliar;

    public String getCodigo() {
        return codigo;
    }

    /**
     * Stores the value as given; null and "" are both accepted.
     */
    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public void setRazao(String razao) {
        this.razao = razao;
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

    /**
     * CategoriaEmpresasActivity passes the reply's "em_imagem" text unchanged.
     */
    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public void setBanner(String banner) {
        this.banner = banner;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFone() {
        return fone;
    }

    public void setFone(String fone) {
        this.fone = fone;
    }

    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public String getInstagram() {
        return instagram;
    }

    public void setInstagram(String instagram) {
        this.instagram = instagram;
    }

    public String getFacebook() {
        return facebook;
    }

    public void setFacebook(String facebook) {
        this.facebook = facebook;
    }

    public String getYoutube() {
        return youtube;
    }

    public void setYoutube(String youtube) {
        this.youtube = youtube;
    }

    public String getLinkedin() {
        return linkedin;
    }

    public void setLinkedin(String linkedin) {
        this.linkedin = linkedin;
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

    public String getLatitude() {
        return latitude;
    }

    /**
     * Stored as text. Any parsing to a number happens in the caller, and it fails there if the
     * text is null or not a number.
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

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setFirebase(String firebase) {
        this.firebase = firebase;
    }

    public String getIsFavorito() {
        return isFavorito;
    }

    /**
     * Accepts any text; no value is treated specially here.
     */
    public void setIsFavorito(String isFavorito) {
        this.isFavorito = isFavorito;
    }

    public String getCountFavoritos() {
        return countFavoritos;
    }

    public void setCountFavoritos(String countFavoritos) {
        this.countFavoritos = countFavoritos;
    }

    public String getCountNotas() {
        return countNotas;
    }

    public void setCountNotas(String countNotas) {
        this.countNotas = countNotas;
    }

    /**
     * Named with get rather than is; it returns the flag that setOnline stored.
     */
    public boolean getOnline() {
        return online;
    }

    /**
     * CategoriaEmpresasActivity passes true only when "em_online" is exactly "1".
     */
    public void setOnline(boolean online) {
        this.online = online;
    }

    public boolean isAtdDomiciliar() {
        return atdDomiciliar;
    }

    public void setAtdDomiciliar(boolean atdDomiciliar) {
        this.atdDomiciliar = atdDomiciliar;
    }
}
