/*
 * Validates a 25-character alphanumeric serial key against a system code and a customer name.
 * setNomeEntidade and setCodigoSistema must run before setChaveSerial. setNomeEntidade stores the
 * uppercased name and a 15-character digest-derived string that the key has to contain.
 * setChaveSerial decodes the key with ascToAlpha, then splits it into fixed-width fields: expiry
 * 4, system 3, customer 15, check 2. It verifies the check digits, the system and the customer,
 * and sets the expiry date from the hex expiry field. Every failed check throws WFRSystemExpired
 * carrying the customer name.
 */
package wfr.com;

import java.security.MessageDigest;
import java.util.Calendar;
import java.util.List;

import unnamed.a;

import wfr.exceptions.ExceptionMessage;
import wfr.exceptions.WFRException;
import wfr.exceptions.WFRSystemExpired;
import wfr.util.Functions;
import wfr.util.Logger;
import wfr.util.Settings;

public class WFRSerial {
	
	/**
	 * Field widths: 4+3+15+2 = 24 decoded characters. Adding the one leading character that
	 * ascToAlpha consumes gives TAM_CHAVE_SERIAL = 25.
	 */
	private final int TAM_DATA_VALIDADE = 4;
	private final int TAM_CODIGO_SISTEMA = 3;
	private final int TAM_ABREV_ENTIDADE = 15;
	private final int TAM_NUM_CHECK = 2;
	private final int TAM_CHAVE_SERIAL = 25;
	/**
	 * The 36-symbol alphabet used for key characters, digest mapping and ascToAlpha's shifts.
	 */
	private final String ALPHA_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	private static Logger logger = Logger.getLogger(WFRSerial.class);
	/**
	 * Stays null until a call to setChaveSerial passes every check.
	 */
	private Calendar fDataValidade;

	public Calendar getDataValidade() {
		return this.fDataValidade;
	}

	private String fNomeEntidade;
	private String fEntidadeAbreviada;
	private String fCodigoSistema;

	public String getNomeEntidade() {
		return this.fNomeEntidade;
	}

	/**
	 * Null or empty names are rejected. The abbreviation is recomputed on each call, so a later
	 * setChaveSerial compares against the latest name.
	 */
	public void setNomeEntidade(String anomeentidade) throws Exception {
		if ((anomeentidade == null) || (anomeentidade.length() == 0)) {
			throw new WFRException(ExceptionMessage.ERROR_EMPTY_CUSTOMER_NAME_NOT_ALLOWED);
		}
		this.fNomeEntidade = anomeentidade.toUpperCase();
		this.fEntidadeAbreviada = codificaNomeEntidade();
	}

	public String getCodigoSistema() {
		return this.fCodigoSistema;
	}

	public void setCodigoSistema(String acodigosistema) {
		this.fCodigoSistema = acodigosistema;
	}

	/**
	 * For each character of texto, appends to Retorno the character at the same index in the
	 * second list when it appears in the first list, and otherwise the character itself.
	 */
	private String TranslateAcentos(String texto) {
		String LISTA_ACENTOS_ANTES = a.a("");
		String LISTA_ACENTOS_DEPOIS = a.a("");
		String Retorno = texto;
		for (int x = 0; x < texto.length(); x++) {
			int Achou = LISTA_ACENTOS_ANTES.indexOf(texto.charAt(x));
			if (Achou != -1) {
				Retorno = Retorno + LISTA_ACENTOS_DEPOIS.charAt(Achou);
			} else {
				Retorno = Retorno + texto.charAt(x);
			}
		}
		return Retorno;
	}

	/**
	 * Splits the cleaned name into words and drops listed words, compared case-insensitively. Each
	 * remaining word gets an equal share of what is left of 15 characters: with three words, the
	 * shares are 15/3=5, then (15-5)/2=5, then 10/2... namely 5/1=5. A word shorter than its share
	 * makes substring throw; the error is logged and the partial result is padded with '0' to 15.
	 */
	protected String abreviaNomeEntidade() {
		String LISTA_PALAVRAS_RETIRAR[] = { "", a.a(""),
				a.a(""), a.a(""),	a.a(""), 
				a.a(""), a.a("") };
		String AbreviacaoNomeEntidade = "";
		String nomeEm = fNomeEntidade.toUpperCase();
		nomeEm = TranslateAcentos(nomeEm);
		// Walks from the end so that deleting a character never shifts positions not yet visited.
		for (int x = nomeEm.length() - 1; x >= 0; x--) {
			final String letrasQueSeraoSubstituidasPorEspacos = a.a("");
			if (letrasQueSeraoSubstituidasPorEspacos.indexOf(nomeEm.charAt(x)) != -1) {
				setCharAt(x, ' ', nomeEm);
			} else if (nomeEm.charAt(x) == ' ' || (ALPHA_CHARS.indexOf(nomeEm.charAt(x)) != -1)) {
				// Se eh A,B,C,...,1,2,3,4,5 Mantem
			} else {
				// se eh letra acentuada,!,$,# etc. Apaga.
				nomeEm = deleteCharAt(x, nomeEm);
			}
		}
		try {
			List<String> LISTA = Functions
					.stringToList(nomeEm, a.a(""));
			for (int w = LISTA.size() - 1; w >= 0; w--) {
				if (indexOfString(LISTA.get(w), LISTA_PALAVRAS_RETIRAR, false) != -1) {
					LISTA.remove(w);
					w--;
				}
			}
			for (int w = 0; w < LISTA.size(); w++) {
				int qtdpalavrasrestantes = LISTA.size() - w;
				int qtdcaracteresrestantes = (15 - AbreviacaoNomeEntidade.length());
				int tamanhopalavra = qtdcaracteresrestantes / qtdpalavrasrestantes;
				String palavra = LISTA.get(w);
				AbreviacaoNomeEntidade += (palavra.substring(0, tamanhopalavra));
			}
		} catch (Exception e) {
			logger.error("", getCodigoSistema(), e);
		}
		AbreviacaoNomeEntidade = padr(AbreviacaoNomeEntidade, 15, '0');
		return AbreviacaoNomeEntidade;
	}

	/**
	 * Returns true for an empty text, since no character fails the lookup.
	 */
	private boolean charsInSet(String texto, String LISTA) {
		boolean retorno = true;
		for (int x = 0; x < texto.length(); x++) {
			if (LISTA.indexOf(texto.charAt(x)) == -1) {
				retorno = false;
				break;
			}
		}
		return retorno;
	}

	private String stringOfChar(char TESTE, int TAMANHO) {
		String o = "";
		for (int y = 1; y <= TAMANHO; y++) {
			o = o + TESTE;
		}
		return o;
	}

	/**
	 * Appends Tamanho fill characters and cuts the result to Tamanho, so it both pads and
	 * truncates: ("AB",3,'0') gives "AB0", and ("ABCD",3,'0') gives "ABC".
	 */
	private String padr(String Texto, int Tamanho, char Completar) {
		return (Texto + stringOfChar(Completar, Tamanho)).substring(0, Tamanho);
	}

	/**
	 * A true flag means exact compareTo matching; false means equalsIgnoreCase. Returns the first
	 * matching index, or -1.
	 */
	private int indexOfString(String APROCURAR, String[] LISTA, boolean COMPARARPORRM) {
		int o = -1;
		for (int y = 0; y < LISTA.length; y++) {
			if ((COMPARARPORRM == true) && (APROCURAR.compareTo(LISTA[y]) == 0)) {
				o = y;
				break;
			} else if ((COMPARARPORRM == false) && (APROCURAR.equalsIgnoreCase(LISTA[y]))) {
				o = y;
				break;
			}
		}
		return o;
	}

	/**
	 * Takes the first 15 characters of the digest string, so the digest must yield at least 15
	 * bytes.
	 */
	private String codificaNomeEntidade() {
		String nomeEntidadeCodificada = MD5AsString(fNomeEntidade);
		nomeEntidadeCodificada = nomeEntidadeCodificada.substring(0, 15);
		return nomeEntidadeCodificada;
	}

	private int[] convertBytes(byte[] digest) {
		int[] xx = new int[digest.length];
		for (int i = 0; i < digest.length; i++) {
			// Masking with 0xFF turns signed bytes -128..127 into 0..255.
			int Numero = 0xFF & digest[i];
			xx[i] = Numero;
		}
		return xx;
	}

	/**
	 * Maps each digest byte to ALPHA_CHARS[value % 36]: byte 200 gives 200 % 36 = 20, which is
	 * 'U'. Any exception yields an empty string.
	 */
	private String MD5AsString(String texto) {
		String fh2 = "";
		try {
			MessageDigest md = MessageDigest.getInstance(a.a(""));
			md.update(texto.getBytes(Settings.CHARSET));
			byte[] retorno = md.digest();
			int[] yt = convertBytes(retorno);
			for (int i = 0; i < yt.length; i++) {
				int ttt = yt[i] % ALPHA_CHARS.length();
				fh2 = fh2 + ALPHA_CHARS.charAt(ttt);
			}
		} catch (Exception e) {
			fh2 = "";
		}
		return fh2;
	}

	public void setChaveSerial(String aChaveSerial) throws Exception {
		makeErrorIf((aChaveSerial == null) || (aChaveSerial.length() == 0), ExceptionMessage.ERROR_SERIAL_NUMBER_NOT_FOUND);// VAZIO!
		makeErrorIf(aChaveSerial.length() != TAM_CHAVE_SERIAL, ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);// CHAVE TEM
																	// TAMANHO
																	// INCORRETO
		makeErrorIf(!charsInSet(aChaveSerial, ALPHA_CHARS), ExceptionMessage.ERROR_SERIAL_NUMBER_FAILED);// CHAVES
																	// NAO COMPLETAMENTE
																	// ALFANUMERICAS

		String JaCodificadaChaveSerial = aChaveSerial;
		// Decode mode strips the leading offset character, so the result has 24 characters.
		String ChaveSerialSemPrimeiroCaracterAlfa = ascToAlpha(JaCodificadaChaveSerial, 'D');

		int AchaPrimeiroAlfaNoJaRoubado = 0;
		String DataValidadeJaRoubada = ChaveSerialSemPrimeiroCaracterAlfa.substring(AchaPrimeiroAlfaNoJaRoubado,
				AchaPrimeiroAlfaNoJaRoubado + TAM_DATA_VALIDADE);
		AchaPrimeiroAlfaNoJaRoubado += TAM_DATA_VALIDADE;
		String CodigoSistemaJaRoubado = ChaveSerialSemPrimeiroCaracterAlfa.substring(AchaPrimeiroAlfaNoJaRoubado,
				AchaPrimeiroAlfaNoJaRoubado + TAM_CODIGO_SISTEMA);
		AchaPrimeiroAlfaNoJaRoubado += TAM_CODIGO_SISTEMA;
		String AbrevEntidadeJaRoubada = ChaveSerialSemPrimeiroCaracterAlfa.substring(AchaPrimeiroAlfaNoJaRoubado,
				AchaPrimeiroAlfaNoJaRoubado + TAM_ABREV_ENTIDADE);
		AchaPrimeiroAlfaNoJaRoubado += TAM_ABREV_ENTIDADE;
		String DigitoVerificadorJaRoubados = ChaveSerialSemPrimeiroCaracterAlfa.substring(AchaPrimeiroAlfaNoJaRoubado,
				AchaPrimeiroAlfaNoJaRoubado + TAM_NUM_CHECK);

		// Check digits are computed over the first 22 decoded characters (expiry, system,
		// customer) and must equal the last two.
		makeErrorIf(!calcNumChk(ChaveSerialSemPrimeiroCaracterAlfa.substring(0, ChaveSerialSemPrimeiroCaracterAlfa.length() - 2))
				.equals(DigitoVerificadorJaRoubados), ExceptionMessage.ERROR_INVALID_OR_MODIFIED_SERIAL_NUMBER);

		// The expected system code is padded or cut to 3 characters with '0'; for example, "AB"
		// must appear as "AB0".
		makeErrorIf(!CodigoSistemaJaRoubado.equals(padr(fCodigoSistema, TAM_CODIGO_SISTEMA, '0')),
				ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_SYSTEM);// Codigo Sistema não confere !

		makeErrorIf(!AbrevEntidadeJaRoubada.equals(fEntidadeAbreviada), ExceptionMessage.ERROR_SERIAL_NUMBER_INVALID_CUSTOMER);

		// The base date is 1899-12-01 23:59:59, since Calendar months are zero-based and 11 is
		// December. Field 5 is Calendar.DATE, so the hex field counts days: "0010" adds 16 days,
		// giving 1899-12-17.
		this.fDataValidade = Calendar.getInstance();
		this.fDataValidade.set(1899, 11, 1, 23, 59, 59);
		this.fDataValidade.add(5, Integer.parseInt(DataValidadeJaRoubada, 16));
	}

	/**
	 * Every validation failure, not only an expiry, is raised as WFRSystemExpired.
	 */
	private void makeErrorIf(boolean expressao, ExceptionMessage x) throws Exception {
		if (expressao) {
			throw new WFRSystemExpired(x, this.fNomeEntidade);
		}
	}

	public WFRSerial() {
	}

	private final int TAM_RANDOMICO = 1;

	/**
	 * A negative odd i gives a remainder of -1, which is still non-zero, so it also counts as odd.
	 */
	private boolean odd(int i) {
		int Resto = i % 2;
		if (Resto != 0) {
			return true;
		}
		return false;
	}

	private int iif(boolean a, int b, int c) {
		if (a) {
			return b;
		}
		return c;
	}

	private String iif(boolean a, String b, String c) {
		if (a) {
			return b;
		}
		return c;
	}

	private String formatNum(int VALOR, int quantidades) {
		String TMP = String.valueOf(VALOR);
		int num = TMP.length();
		for (int y = 1; y <= (quantidades - num); y++) {
			TMP = "" + TMP;
		}
		return TMP;
	}

	/**
	 * Weights cycle 2..9 from the rightmost digit, and the weighted sum is taken mod 11. A
	 * remainder of 0 or 1 yields "", otherwise 11 minus the remainder. For "12": 2×2 + 1×3 = 7, so
	 * the result is "4". Every character must be a digit or parseInt throws.
	 */
	private String calcdig(String fatores) {
		int soma = 0;
		for (int x = fatores.length() - 1; x >= 0; x--) {
			int o = fatores.length() - (x + 1); // 0..
			o = o % 8;
			o = o + 2;

			String pz = fatores.charAt(x) + "";
			int pzx = Integer.parseInt(pz);

			int calc = o * pzx;
			soma += calc;
		}
		int calcc = (soma % 11);
		return iif(calcc <= 1, "", String.valueOf(11 - calcc));
	}

	/**
	 * Writes each character's code as decimal text. The characters at indexes 2 and 1 of that text
	 * build two digit strings, and the check is calcdig of each, concatenated.
	 */
	private String calcNumChk(String ApenasDataValidadeCodigoSistemaEntidade) {
		String Alef = "";
		String Ataava = "";
		for (int g = 0; g < ApenasDataValidadeCodigoSistemaEntidade.length(); g++) {
			int c = ApenasDataValidadeCodigoSistemaEntidade.charAt(g);
			String c10 = formatNum(c, 3);
			Alef += c10.charAt(2);
			Ataava += c10.charAt(1);
		}
		return calcdig(Alef) + calcdig(Ataava);
	}

	private String setCharAt(int POSICAO, char NOVOCARACTER, String texto) {
		String retorno = texto.substring(0, POSICAO) + NOVOCARACTER + texto.substring(POSICAO + 1, texto.length());
		return retorno;
	}

	private String deleteCharAt(int POSICAO, String texto) {
		String retorno;
		retorno = texto.substring(0, POSICAO) + texto.substring(POSICAO + 1, texto.length());
		return retorno;
	}

	/**
	 * 'E' picks an offset from 1 to 35 and shifts the character at 1-based position p by p+offset
	 * when p is odd, or p-offset when it is even. It wraps mod 36 and prepends
	 * ALPHA_CHARS[offset-1]. Any other action reads the offset from the first character and
	 * subtracts the same shifts. Decoding "CE": 'C' has index 2, so the offset is 3; 'E' has index
	 * 4, and 4-(1+3)=0 gives 'A'.
	 */
	private String ascToAlpha(String TextoACodificar, char AcaoAscAlpha) {
		String AcabaCodificadoString = "";
		int primeirocaracterrandomico = 0;
		String saida = "";
		int entrada = 0;

		if (AcaoAscAlpha == 'E') {
			primeirocaracterrandomico = (int) (Math.random() * (ALPHA_CHARS.length() - TAM_RANDOMICO));
			entrada = TextoACodificar.length();
			saida = TextoACodificar;
			primeirocaracterrandomico++;
		} else {
			primeirocaracterrandomico = ALPHA_CHARS.indexOf(TextoACodificar.charAt(0));
			saida = TextoACodificar;
			saida = deleteCharAt(0, saida);
			entrada = saida.length();
			primeirocaracterrandomico++;
		}

		String CodigoProcurado = saida;
		int Posicaoacharnaconstante = 0;
		int entrada_menos_1 = 0;

		for (int z = entrada_menos_1; z < entrada; z++) {

			Posicaoacharnaconstante = ALPHA_CHARS.indexOf(CodigoProcurado.charAt(z));

			int ikey;
			if (AcaoAscAlpha == 'E') {
				ikey = Posicaoacharnaconstante
						+ iif(odd(z + 1), z + 1 + primeirocaracterrandomico, z + 1 - primeirocaracterrandomico);
			} else {
				ikey = Posicaoacharnaconstante
						- iif(odd(z + 1), z + 1 + primeirocaracterrandomico, z + 1 - primeirocaracterrandomico);
			}
			// Values above 35 are reduced mod 36, and negatives become 36 + (ikey % 36), so -5
			// gives 31. The loop repeats because -36 first maps to 36, which the next pass reduces
			// to 0.
			do {
				if (ikey > ALPHA_CHARS.length() - 1) {
					ikey = (ikey % ALPHA_CHARS.length());
				}
				if (ikey < 0) {
					ikey = (ALPHA_CHARS.length() + (ikey % ALPHA_CHARS.length()));
				}
			} while ((ikey > ALPHA_CHARS.length() - 1) || (ikey < 0));
			// Incrementing here and subtracting 1 when indexing cancel out, so the character used
			// is ALPHA_CHARS[ikey].
			ikey++;
			AcabaCodificadoString += ALPHA_CHARS.charAt(ikey - 1);
		}
		if (AcaoAscAlpha == 'E') {
			AcabaCodificadoString = ALPHA_CHARS.charAt(primeirocaracterrandomico - 1) + AcabaCodificadoString;
		}
		return AcabaCodificadoString;
	}

}
