package app.selrirex.Dados;

/**
 * Per-process user holder created by MyApplication. No fields are read or written yet.
 */
public class DadosUsuario {
}
