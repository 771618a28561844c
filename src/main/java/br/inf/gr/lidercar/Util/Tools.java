/*
 * Static and instance helpers for the app: strip Portuguese accents and percent-encode a few
 * URL-reserved characters, normalize Brazilian phone numbers into a digit string with country
 * code, download a bitmap over HTTP, format dates in São Paulo time, show a cancelable waiting
 * dialog and build shareable text with a maps directions link. The four instance methods read no
 * fields. FormatPhoneCall drops the first two characters of its input, such as the 55 that
 * FormatPhone prepends.
 */
package br.inf.gr.lidercar.Util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.TextView;

import br.inf.gr.lidercar.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("ALL")
public class Tools {

    private GetCityByLocation getEndereco;
    private String address;
    private String diff;
    private String status;

    public Tools(){
        getEndereco = new GetCityByLocation();
    }

    /**
     * Troca caracteres especiais e acentos
     */
    public static String TrocaCaracteresEspeciais(String texto) {
        if (texto == null)
            return null;

        if (texto.isEmpty())
            return texto;

        // Each character in origem is replaced by the character at the same index in destino, so
        // both strings must stay the same length.
        String origem = "ÁÉÍÓÚáéíóúÂÊÎÔÛâêîôûÃÕÇçÃãÕõÀÈÌÒÙàèìòùÄËÏÖÜäëïöü";
        String destino = "AEIOUaeiouAEIOUaeiouAOCcAaOoAEIOUaeiouAEIOUaeiou";

        // Monta expressão regular com todos os caracteres especiais existentes
        String expressaoRegular = "[";
        expressaoRegular += origem;
        expressaoRegular += "]";

        // Cria o objeto pattern que irá testar a existência dos caracteres
        Pattern pattern = Pattern.compile(expressaoRegular);

        // obtem um matcher para validar a string
        Matcher matcher = pattern.matcher(texto);

        // laço que irá percorrer a string de entrada e substituir cada
        // caractere especial encontrado
        while (matcher.find()) {
            // The matcher scans the original text while texto is rewritten; since replace swaps
            // whole chars, indices still line up. An earlier replace may already have turned a
            // later match into a plain letter, which indexOf then misses and the loop skips. For
            // "ação", 'ç' becomes 'c' and then 'ã' becomes 'a', giving "acao".
            char caractere = texto.charAt(matcher.start());
            int posicao = origem.indexOf(caractere);

            if (posicao < 0) {
                continue;
            }

            texto = texto.replace(caractere, destino.charAt(posicao));
        }

        // Codifica caracteres reservados de URL
        texto = texto.replaceAll("%", "%25");
        // '%' is encoded just above, first, so the '%' added by these later replacements is not
        // encoded again; "a b" becomes "a%20b" and "50%" becomes "50%25".
        texto = texto.replaceAll(" ", "%20");
        texto = texto.replaceAll("!", "%21");
        texto = texto.replaceAll("#", "%23");
        texto = texto.replaceAll("&", "%26");
        texto = texto.replaceAll("=", "%3D");
        texto = texto.replaceAll(":", "%3A");
        texto = texto.replaceAll(";", "%3B");


        return texto;
    }

    /**
     * Formatar telefone para padrão internacional
     */
    public static String FormatPhone(String phone)
    {
        // Stays empty when the cleaned length is not 10 to 14, or is 14 without a leading '+'.
        String resultado = "";
        String numero, ddd, number;
        try {
            //Retirando todos os caracteres especiais
            numero = phone.replaceAll(" ", "");
            numero = numero.replaceAll("\\(", "");
            numero = numero.replaceAll("\\)", "");
            numero = numero.replaceAll("-", "");
            //Concluo que temos de tratar o número como string para que possamos verificar o conteúdo carregado do paramentro phone
            if (numero.length() >= 10) //Verificar se o numero informado tem DDD
            {
                // Ten digits are area code plus eight digits: "(19) 3456-7890" becomes
                // "1934567890" and then "55" + "19" + "9" + "34567890".
                if (numero.length() == 10) //09-9999-9999
                {
                    ddd     = numero.substring(0,2); //09
                    number  = numero.substring(2,numero.length()); //99999999
                    resultado  = "55"+ddd+"9"+number;
                }
                else
                {
                    // With eleven digits a leading 0 is dropped and a 9 is inserted: "01934567890"
                    // gives "5519934567890". Otherwise the number is only prefixed: "19934567890"
                    // gives "5519934567890".
                    if (numero.length() == 11) //09-99999-9999 ou 10-9999-9999
                    {
                        ddd = numero.substring(0,1); //0
                        if (ddd.equals("0"))
                        {
                            ddd     = numero.substring(1,3); //9
                            number  = numero.substring(3,numero.length()); //99999999
                            resultado  = "55"+ddd+"9"+number;
                        }
                        else
                        {
                            resultado = "55"+numero;
                        }
                    }
                    else
                    {
                        // Twelve digits starting with 0 lose the 0 and get 55: "019934567890"
                        // gives "5519934567890". Otherwise the first four digits are read as
                        // country and area code and a 9 follows them: "551934567890" gives
                        // "5519934567890".
                        if (numero.length() == 12) //0-19-99999-9999 ou 019-99999-9999
                        {
                            ddd     = numero.substring(0,1); //0
                            if (ddd.equals("0"))
                            {
                                resultado = "55"+numero.substring(1,numero.length()); //5519999999999
                            }
                            else
                            {
                                ddd     = numero.substring(0,4); //5519
                                number  = numero.substring(4,numero.length());
                                resultado  = ddd + "9" + number;
                            }
                        }
                        else
                        {
                            // Spaces, parentheses and dashes are stripped but '+' is not, so
                            // "+551934567890" is 13 characters and gives "5519" + "9" +
                            // "34567890". Thirteen characters without '+' are returned as they
                            // are.
                            if (numero.length() == 13) //+55-19-9999-9999
                            {
                                ddd = numero.substring(0,1); //+
                                if (ddd.equals("+"))
                                {
                                    ddd     = numero.substring(1,5); //5519
                                    number  = numero.substring(5,numero.length());
                                    resultado  = ddd + "9" + number; //5519999999999
                                }
                                else
                                {
                                    resultado = numero;
                                }
                            } else if (numero.length() == 14) {
                                ddd     = numero.substring(0,1); //+
                                if (ddd.equals("+"))
                                {
                                    resultado  = numero.substring(1,numero.length()); //5519999999999
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception ignored) {}

        // Any exception, including the NullPointerException for a null phone, is swallowed and
        // yields "".
        return resultado;
    }

    /**
     * Requires at least two characters, otherwise substring throws; a null phone throws
     * NullPointerException.
     */
    public static String FormatPhoneCall(String phone)
    {
        return phone.substring(2,phone.length());
    }

    /**
     * Carregar imagem via HTTP
     * @throws IOException
     */
    public static Bitmap getBitmapHttp(String urlBitmap) throws IOException {
        // Blocking network I/O that throws IOException on failure. The stream is closed before the
        // connection is disconnected. BitmapFactory returns null when the bytes do not decode as
        // an image.
        URL url = new URL(urlBitmap);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try (InputStream stream = conn.getInputStream()) {
            return BitmapFactory.decodeStream(stream);
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Builds a new formatter on each call and fixes the zone to America/Sao_Paulo, so the output
     * does not depend on the device zone. The pattern gives day/month/year, " - ", then 24-hour
     * time.
     */
    public String FormataData(Date horarioData){
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm:ss");
        sdf.setTimeZone(TimeZone.getTimeZone("America/Sao_Paulo"));
        return sdf.format(horarioData);
    }

    /**
     * Tela de espera para carregamento de dados
     */
    public Dialog DialogEspera(Dialog globalDialog, Context context, String message){
        // The passed dialog is ignored and replaced. Callers must keep the returned instance to
        // dismiss it. Being cancelable, it can also be closed by the back key.
        globalDialog = new Dialog(context);
        globalDialog.setContentView(R.layout.progress_bar);
        globalDialog.setCancelable(true);

        // R.layout.progress_bar must contain a TextView with id message, otherwise this is null
        // and setText throws.
        TextView textViewMessage = globalDialog.findViewById(R.id.message);
        textViewMessage.setText(message);
        globalDialog.show();

        return globalDialog;
    }

    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    // Pegar Ignição
    //------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------------
    private String EscreIgnicao(boolean operations)
    {
        // Maps the ignition flag to "Ligada" for true and "Desligada" for false.
        String retorno = "";
        try
        {
            if (operations)
            {
                retorno = "Ligada";
            }
            else{
                retorno = "Desligada";
            }
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
            retorno = "Nâo há ignição!";
        }

        return retorno;
    }

    /**
     * Returns a multi-line text with the vehicle name, the plate and a directions link ending at
     * the given point. The coordinates use Java's default double formatting.
     */
    public String CompartilharRota(double latitude, double longitude, String name, String plate){
        String url = null;
        String nome = "Veículo: ";
        String placa = "Placa: ";
        Uri directionsUri = new Uri.Builder().scheme("https").authority("www.google.com")
                .appendPath("maps").appendPath("dir").appendPath("")
                .appendQueryParameter("api", "1")
                .appendQueryParameter("destination", latitude + "," + longitude)
                .build();
        url = nome + name + "\n" + placa+ plate + "\n" +directionsUri.toString();

        return url;
    }
}
