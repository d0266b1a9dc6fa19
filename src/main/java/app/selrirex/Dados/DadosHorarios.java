/*
 * Plain holder for a schedule record: two codes and one string for each field from hr_domingo to
 * hr_sabado. Getters return exactly what the matching setter stored, and null until it is called.
 */
package app.selrirex.Dados;

public class DadosHorarios {
    /**
     * No format is enforced on these strings; any text, empty or null, is accepted.
     */
    private String hr_codigo, hr_em_codigo, hr_domingo, hr_segunda, hr_terca, hr_quarta, hr_quinta, hr_sexta, hr_sabado;

    public String getHr_codigo() {
        return hr_codigo;
    }

    public void setHr_codigo(String hr_codigo) {
        this.hr_codigo = hr_codigo;
    }

    public String getHr_em_codigo() {
        return hr_em_codigo;
    }

    public void setHr_em_codigo(String hr_em_codigo) {
        this.hr_em_codigo = hr_em_codigo;
    }

    public String getHr_domingo() {
        return hr_domingo;
    }

    public void setHr_domingo(String hr_domingo) {
        this.hr_domingo = hr_domingo;
    }

    public String getHr_segunda() {
        return hr_segunda;
    }

    public void setHr_segunda(String hr_segunda) {
        this.hr_segunda = hr_segunda;
    }

    public String getHr_terca() {
        return hr_terca;
    }

    public void setHr_terca(String hr_terca) {
        this.hr_terca = hr_terca;
    }

    public String getHr_quarta() {
        return hr_quarta;
    }

    public void setHr_quarta(String hr_quarta) {
        this.hr_quarta = hr_quarta;
    }

    public String getHr_quinta() {
        return hr_quinta;
    }

    public void setHr_quinta(String hr_quinta) {
        this.hr_quinta = hr_quinta;
    }

    public String getHr_sexta() {
        return hr_sexta;
    }

    public void setHr_sexta(String hr_sexta) {
        this.hr_sexta = hr_sexta;
    }

    public String getHr_sabado() {
        return hr_sabado;
    }

    public void setHr_sabado(String hr_sabado) {
        this.hr_sabado = hr_sabado;
    }
}
