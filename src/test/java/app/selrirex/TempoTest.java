/*
 * Unit tests for Codes.Tempo's date helpers, which take UTC timestamps written as yyyy-MM-dd
 * HH:mm:ss. The default zone and locale are forced to São Paulo and pt-BR before each test and
 * restored after, since the expected local strings are built in that zone and locale. Relative
 * times are built from the current instant truncated to seconds, and each one sits well inside its
 * range.
 */
package app.selrirex;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Locale;
import java.util.TimeZone;

import app.selrirex.Codes.Tempo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class TempoTest {

    private static final Locale PT_BR = new Locale("pt", "BR");
    private static final ZoneId SP = ZoneId.of("America/Sao_Paulo");
    private TimeZone zona;
    private Locale locale;
    private final Tempo tempo = new Tempo();

    @Before
    public void fixarZona() {
        // The JVM-wide defaults are saved so restaurarZona can put them back for the rest of the
        // run.
        zona = TimeZone.getDefault();
        locale = Locale.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(SP));
        Locale.setDefault(PT_BR);
    }

    @After
    public void restaurarZona() {
        TimeZone.setDefault(zona);
        Locale.setDefault(locale);
    }

    private static Instant antes(long quantidade, ChronoUnit unidade) {
        // Truncated to whole seconds because the UTC string format carries no fraction.
        return Instant.now().minus(quantidade, unidade).truncatedTo(ChronoUnit.SECONDS);
    }

    private static String utc(Instant i) {
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC).format(i);
    }

    private static String local(Instant i, String padrao) {
        return DateTimeFormatter.ofPattern(padrao, PT_BR).withZone(SP).format(i);
    }

    @Test
    public void formatarTempoPorFaixa() {
        assertEquals("Agora", tempo.formatar_tempo(utc(antes(10, ChronoUnit.SECONDS))));
        // A time 5 minutes in the future also reads "Agora".
        assertEquals("Agora", tempo.formatar_tempo(utc(antes(-5, ChronoUnit.MINUTES))));
        assertEquals("5 min atrás", tempo.formatar_tempo(utc(antes(5, ChronoUnit.MINUTES))));
        Instant duasHoras = antes(2, ChronoUnit.HOURS);
        assertEquals("Hoje, " + local(duasHoras, "HH:mm"), tempo.formatar_tempo(utc(duasHoras)));
        // 25 hours back reads as "Ontem" with the local time. Three days back shows the weekday,
        // and eight days back shows the full date.
        Instant ontem = antes(25, ChronoUnit.HOURS);
        assertEquals("Ontem, " + local(ontem, "HH:mm"), tempo.formatar_tempo(utc(ontem)));
        Instant tresDias = antes(3, ChronoUnit.DAYS);
        assertEquals(local(tresDias, "EEE, HH:mm"), tempo.formatar_tempo(utc(tresDias)));
        Instant oitoDias = antes(8, ChronoUnit.DAYS);
        assertEquals(local(oitoDias, "dd/MM/yyyy HH:mm"), tempo.formatar_tempo(utc(oitoDias)));
        // An all-zero date and non-date text both give "" instead of an exception.
        assertEquals("", tempo.formatar_tempo("0000-00-00 00:00:00"));
        assertEquals("", tempo.formatar_tempo("ontem"));
    }

    @Test
    public void conversoesUtcEDiferenca() {
        assertEquals(Instant.parse("2030-01-15T12:00:00Z").toEpochMilli(),
                tempo.converteStringToDateUTC("2030-01-15 12:00:00").getTime());
        // These timestamps fall at a UTC−3 offset in São Paulo: 12:00 UTC shows as 09:00, local
        // 09:30 converts to 12:30 UTC, and reinverterUTC turns 09:30 into 06:30.
        assertEquals("15/01/2030 09:00", tempo.formatar_tempo2("2030-01-15 12:00:00"));
        assertEquals("2030-01-15 12:30:00", tempo.converterUTC("15/01/2030 09:30"));
        assertEquals("15/01/2030 06:30", tempo.reinverterUTC("2030-01-15 09:30:00"));
        // diferenca gives 0 for a past time and the milliseconds left for a future one. One hour
        // ahead gives just under 3,600,000 because of truncation and the time the call takes.
        assertEquals(0, tempo.diferenca(utc(antes(1, ChronoUnit.HOURS))));
        long umaHora = tempo.diferenca(utc(antes(-1, ChronoUnit.HOURS)));
        assertTrue(umaHora > 3590000 && umaHora <= 3600000);
    }

    @Test
    public void diferencaSemDataDaZero() {
        // Dates that can't be parsed give 0.
        assertEquals(0, tempo.diferenca("0000-00-00 00:00:00"));
        assertEquals(0, tempo.diferenca("amanhã"));
    }
}
