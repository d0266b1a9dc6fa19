/*
 * Converts date-time text between the UTC "yyyy-MM-dd HH:mm:ss" form and device-zone display text,
 * and measures time against the current clock. converteStringToDateUTC is the shared parser:
 * formatar_tempo, formatar_tempo2 and diferenca all call it and treat a null result as "no date".
 * converterUTC and reinverterUTC convert in opposite directions between "dd/MM/yyyy HH:mm" local
 * text and UTC text. No state is kept, and each call builds its own SimpleDateFormat.
 */
package app.selrirex.Codes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Tempo {

    /**
     * Returns null for the all-zero timestamp and for text that does not fit the pattern; data
     * must not be null, since equals is called on it.
     */
    public Date converteStringToDateUTC(String data){
        Date date = null;
        if(!data.equals("0000-00-00 00:00:00") || !data.equals("") && data.equals(null)) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // A ParseException is caught below, so callers get null and a printed stack trace
                // instead of an exception.
                date = sdf.parse(data);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return date;
    }

    public String formatar_tempo(String data){
        String tempo = "";
        if(converteStringToDateUTC(data) != null) {
            // Called a second time below instead of reusing this result, so the text is parsed
            // twice.
            long hora_atual = new Date().getTime();
            long hora_anuncio = converteStringToDateUTC(data).getTime();
            // Integer division truncates, so 119 999 ms gives 1 minute; a future time gives a
            // negative value, which falls into the "Agora" case.
            long diferenca_min = (hora_atual - hora_anuncio) / 60000;
            // Default text, kept only when no range below matches, which is 10080 minutes (seven
            // days) or more.
            tempo = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(hora_anuncio));
            if (diferenca_min < 1) {
                tempo = "Agora";
            }
            if (diferenca_min >= 1 && diferenca_min < 60) {
                tempo = diferenca_min + " min atrás";
            }
            // This range is measured back from now, not by calendar day: 90 minutes ago gives
            // "Hoje, " plus the device-zone hour, even across midnight.
            if (diferenca_min >= 60 && diferenca_min < 1440) {
                tempo = "Hoje, " + new SimpleDateFormat("HH:mm").format(new Date(hora_anuncio));
            }
            if (diferenca_min >= 1440 && diferenca_min < 2880) {
                tempo = "Ontem, " + new SimpleDateFormat("HH:mm").format(new Date(hora_anuncio));
            }
            if (diferenca_min >= 2880 && diferenca_min < 10080) {
                // EEE gives the abbreviated weekday in the default locale.
                tempo = new SimpleDateFormat("EEE, HH:mm").format(new Date(hora_anuncio));
            }
        }
        return tempo;
    }

    public String formatar_tempo2(String data){
        String tempo = "";
        // Same null rule as formatar_tempo, but without any relative wording.
        if(converteStringToDateUTC(data) != null) {
            long hora_anuncio = converteStringToDateUTC(data).getTime();
            tempo = new SimpleDateFormat("dd/MM/yyyy HH:mm").format(new Date(hora_anuncio));
        }
        return tempo;
    }

    /**
     * Milliseconds until the given UTC time, clamped to 0 once that time has passed. Text that is
     * not a date, such as "" or "0000-00-00 00:00:00", also gives 0.
     */
    public long diferenca(String data){
        long hora_atual = new Date().getTime();
        Date anuncio = converteStringToDateUTC(data);
        if (anuncio == null) return 0;
        long hora_anuncio = anuncio.getTime();
        // A time one hour ahead gives 3 600 000.
        long diferenca_mili = hora_anuncio - hora_atual;
        return diferenca_mili > 0 ? diferenca_mili : 0;
    }

    public String converterUTC(String data){
        String data_utc = null;
        try {
            // No zone is set on this parser, so the input is read in the device zone; at UTC-3,
            // "10:30" becomes "13:30:00" UTC.
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            // Seconds are always written as 00; null is returned if the text does not match
            // "dd/MM/yyyy HH:mm".
            data_utc = dateFormat.format(dateFormatLocal.parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data_utc;
    }

    public String getDataAtualUTC(){
        // Uses the same pattern and zone that converteStringToDateUTC reads, so this output can be
        // parsed back.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat.format(new Date());
    }

    /**
     * Reads UTC "yyyy-MM-dd HH:mm:ss" and writes it as "dd/MM/yyyy HH:mm" in the device zone,
     * dropping seconds (the inverse of converterUTC). Returns null on parse failure.
     */
    public String reinverterUTC(String data){
        String data_local = null;
        try {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            SimpleDateFormat dateFormatLocal = new SimpleDateFormat("dd/MM/yyyy HH:mm");
            // Only the parser gets UTC; the output formatter keeps the device zone.
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
            data_local = dateFormatLocal.format(dateFormat.parse(data));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return data_local;
    }

}
