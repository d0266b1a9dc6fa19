/*
 * Carries one order's values through paired setters and getters, with no validation or conversion
 * between them. Address parts, coordinates, dates and flags are all kept as text, while the money
 * values are doubles and the payment choice is an int, so callers parse or compare as they need.
 */
package app.selrirex.Dados;

/**
 * Plain holder for one order. Text fields are kept as given and start null; the money values
 * (desconto is a percentage) start 0 and forma_pagamento starts 0, meaning none chosen.
 */
public class DadosPedidos {
    /**
     * cd_usuario and cd_empresa have setters but no getters, so values stored there can't be read
     * back through this class.
     */
    private String codigo, cd_usuario, cd_empresa, nome, nomeUsuario, imagem, celular, datetime;
    private String agendamento, status, isproduto, visualizada, nota, comentario, observacoes;
    private String guiche, cupom, cep, estado, cidade, bairro, rua, numero, complemento, referencia;
    /**
     * Coordinates are strings; a caller that needs numbers must parse them and handle a null or
     * non-numeric value itself.
     */
    private String latitude, longitude;
    /**
     * Doubles, so sums of these can carry binary rounding error, and nothing here rounds. desconto
     * stays a percentage, so turning it into an amount is the reader's job: 10 on a total of 50.0
     * means 5.0 off.
     */
    private double total, frete, desconto, troco, distancia, valor_minimo;
    /**
     * Any int is stored as given; 0 is the only value with a meaning in this class.
     */
    private int forma_pagamento;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setCd_usuario(String cd_usuario) {
        this.cd_usuario = cd_usuario;
    }

    public void setCd_empresa(String cd_empresa) {
        this.cd_empresa = cd_empresa;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getNomeUsuario() {
        return nomeUsuario;
    }

    public void setNomeUsuario(String nomeUsuario) {
        this.nomeUsuario = nomeUsuario;
    }

    public String getImagem() {
        return imagem;
    }

    public void setImagem(String imagem) {
        this.imagem = imagem;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public String getDatetime() {
        return datetime;
    }

    public void setDatetime(String datetime) {
        this.datetime = datetime;
    }

    public String getAgendamento() {
        return agendamento;
    }

    public void setAgendamento(String agendamento) {
        this.agendamento = agendamento;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getIsproduto() {
        return isproduto;
    }

    public void setIsproduto(String isproduto) {
        this.isproduto = isproduto;
    }

    public String getVisualizada() {
        return visualizada;
    }

    /**
     * Kept as text, so this flag is read by string comparison, not as a boolean.
     */
    public void setVisualizada(String visualizada) {
        this.visualizada = visualizada;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }

    public String getComentario() {
        return comentario;
    }

    public void setComentario(String comentario) {
        this.comentario = comentario;
    }

    public String getObservacoes() {
        return observacoes;
    }

    public void setObservacoes(String observacoes) {
        this.observacoes = observacoes;
    }

    public String getGuiche() {
        return guiche;
    }

    public void setGuiche(String guiche) {
        this.guiche = guiche;
    }

    public String getCupom() {
        return cupom;
    }

    public void setCupom(String cupom) {
        this.cupom = cupom;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
    }

    public String getEstado() {
        return estado;
    }

    public void setEstado(String estado) {
        this.estado = estado;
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

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public double getTotal() {
        return total;
    }

    public void setTotal(double total) {
        this.total = total;
    }

    public double getFrete() {
        return frete;
    }

    public void setFrete(double frete) {
        this.frete = frete;
    }

    public double getDesconto() {
        return desconto;
    }

    /**
     * Takes the percentage as is, with no 0 to 100 check, so 150 or -5 is stored too.
     */
    public void setDesconto(double desconto) {
        this.desconto = desconto;
    }

    public double getTroco() {
        return troco;
    }

    /**
     * Any value is stored; nothing here compares troco with total.
     */
    public void setTroco(double troco) {
        this.troco = troco;
    }

    public double getDistancia() {
        return distancia;
    }

    public void setDistancia(double distancia) {
        this.distancia = distancia;
    }

    public double getValor_minimo() {
        return valor_minimo;
    }

    /**
     * Stored unchecked; nothing here compares it with total.
     */
    public void setValor_minimo(double valor_minimo) {
        this.valor_minimo = valor_minimo;
    }

    public int getForma_pagamento() {
        return forma_pagamento;
    }

    /**
     * Accepts any int; passing 0 keeps the meaning of no method chosen.
     */
    public void setForma_pagamento(int forma_pagamento) {
        this.forma_pagamento = forma_pagamento;
    }
}
