/*
 * Translates Spanish player interface text into the language saved in the app's interface
 * preferences, returning the Spanish text itself when that setting is Spanish or unrecognised. A
 * call first turns the stored language code into a position, then tries an exact match of the
 * whole string against known labels, and only if none matches rewrites known Spanish fragments
 * inside longer messages. Every table is indexed by that same position, so the code list and all
 * arrays must share one order. The preference is read on each call, so a language change applies
 * to the next string translated.
 */
package com.belteto.iptv;

import android.content.Context;

import java.util.Arrays;

/**
 * Holds only a static method and has no state, so it can be called from any player screen without
 * an instance.
 */
final class PlayerLanguage {
    /**
     * Takes the Spanish source string as the lookup key and returns its translation, or the source
     * when nothing matches; source must be non-null unless the language is Spanish, because a
     * switch on a null String throws NullPointerException.
     */
    static String text(Context context, String source) {
        // Reads the "language" entry from the private "nexo-interface" preferences file,
        // defaulting to "es" when the entry is missing, so an unset preference behaves exactly
        // like Spanish.
        String language = context.getSharedPreferences("nexo-interface", Context.MODE_PRIVATE).getString("language", "es");
        // The position in this list is the column used in every translation array below: 0
        // Spanish, 1 English, 2 Portuguese, 3 French, 4 German, 5 Italian; a stored code outside
        // the list gives -1.
        int index = Arrays.asList("es", "en", "pt", "fr", "de", "it").indexOf(language);
        // Covers both Spanish (0) and any unknown code (-1), so no array is ever read at index 0
        // or -1; the Spanish first entries in the arrays are kept only to align the columns.
        if (index <= 0) return source;
        // Each case compares the entire string, case- and whitespace-sensitive, so a label with
        // extra text appended falls through to the fragment replacement below instead.
        switch (source) {
            // With the language set to "fr", the index is 3 and this returns "Mémoriser pour cette
            // chaîne"; every array must hold six entries or a shorter one would throw
            // ArrayIndexOutOfBoundsException for later languages.
            case "Recordar para este canal": return new String[]{"Recordar para este canal","Remember for this channel","Lembrar para este canal","Mémoriser pour cette chaîne","Für diesen Sender merken","Ricorda per questo canale"}[index];
            // The leading space is part of the key and of each translation, so the caller must
            // pass it exactly and gets back text that still starts with a space.
            case " Se recuerda para VOD.": return new String[]{" Se recuerda para VOD."," Saved for VOD."," Guardado para VOD."," Mémorisé pour la VOD."," Für VOD gespeichert."," Memorizzato per VOD."}[index];
            case "Siguiente episodio": return new String[]{"Siguiente episodio","Next episode","Episódio seguinte","Épisode suivant","Nächste Folge","Episodio successivo"}[index];
            // Short button labels like this one are matched only as whole strings; they are not in
            // the fragment list and stay untranslated if embedded in a longer message.
            case "Reintentar": return new String[]{"Reintentar","Retry","Tentar novamente","Réessayer","Erneut versuchen","Riprova"}[index];
            case "Reproducción finalizada": return new String[]{"Reproducción finalizada","Playback ended","Reprodução terminada","Lecture terminée","Wiedergabe beendet","Riproduzione terminata"}[index];
            case "Canal anterior": return new String[]{"Canal anterior","Previous channel","Canal anterior","Chaîne précédente","Vorheriger Sender","Canale precedente"}[index];
            case "Canal siguiente": return new String[]{"Canal siguiente","Next channel","Canal seguinte","Chaîne suivante","Nächster Sender","Canale successivo"}[index];
            case "Cerrar selector": return new String[]{"Cerrar selector","Close selector","Fechar seletor","Fermer le sélecteur","Auswahl schließen","Chiudi selettore"}[index];
            case "Subtítulos": return new String[]{"Subtítulos","Subtitles","Legendas","Sous-titres","Untertitel","Sottotitoli"}[index];
            case "Relación de aspecto": return new String[]{"Relación de aspecto","Aspect ratio","Proporção da imagem","Format d’image","Seitenverhältnis","Proporzioni"}[index];
            case "Retroceder 10 segundos": return new String[]{"Retroceder 10 segundos","Back 10 seconds","Recuar 10 segundos","Reculer de 10 secondes","10 Sekunden zurück","Indietro di 10 secondi"}[index];
            case "Avanzar 10 segundos": return new String[]{"Avanzar 10 segundos","Forward 10 seconds","Avançar 10 segundos","Avancer de 10 secondes","10 Sekunden vor","Avanti di 10 secondi"}[index];
            case "Más opciones": return new String[]{"Más opciones","More options","Mais opções","Plus d’options","Weitere Optionen","Altre opzioni"}[index];
            case "Volver": return new String[]{"Volver","Back","Voltar","Retour","Zurück","Indietro"}[index];
            case "Reproducir": return new String[]{"Reproducir","Play","Reproduzir","Lire","Abspielen","Riproduci"}[index];
            // Several columns repeat the same word where languages share it, but each slot is
            // still needed to keep the array length at six.
            case "Pausar": return new String[]{"Pausar","Pause","Pausar","Pause","Pause","Pausa"}[index];
            case "Zoom / Recortar": return new String[]{"Zoom / Recortar","Zoom / Crop","Zoom / Recortar","Zoom / Recadrer","Zoom / Zuschneiden","Zoom / Ritaglia"}[index];
            case "Ajustar / Original": return new String[]{"Ajustar / Original","Fit / Original","Ajustar / Original","Ajuster / Original","Einpassen / Original","Adatta / Originale"}[index];
            // Portuguese uses the European form here, matching the other Portuguese entries in
            // these tables.
            case "Pantalla completa": return new String[]{"Pantalla completa","Fullscreen","Ecrã inteiro","Plein écran","Vollbild","Schermo intero"}[index];
            case "Ventana flotante · PiP": return new String[]{"Ventana flotante · PiP","Floating window · PiP","Janela flutuante · PiP","Fenêtre flottante · PiP","Schwebendes Fenster · PiP","Finestra mobile · PiP"}[index];
            case "Cancelar": return new String[]{"Cancelar","Cancel","Cancelar","Annuler","Abbrechen","Annulla"}[index];
            case "Automático": return new String[]{"Automático","Automatic","Automático","Automatique","Automatisch","Automatico"}[index];
            case "No hay pistas disponibles": return new String[]{"No hay pistas disponibles","No tracks available","Sem faixas disponíveis","Aucune piste disponible","Keine Spuren verfügbar","Nessuna traccia disponibile"}[index];
            case "Motor de reproducción": return new String[]{"Motor de reproducción","Playback engine","Motor de reprodução","Moteur de lecture","Wiedergabe-Engine","Motore di riproduzione"}[index];
            case "Reproducción": return new String[]{"Reproducción","Playback","Reprodução","Lecture","Wiedergabe","Riproduzione"}[index];
            // The bullet character is part of the key, so a live badge without it is not matched
            // here.
            case "● EN DIRECTO": return new String[]{"● EN DIRECTO","● LIVE","● EM DIRETO","● EN DIRECT","● LIVE","● IN DIRETTA"}[index];
            // Ends with a space like the Spanish key; only the bare "Motor: " is translated, since
            // a string such as "Motor: VLC" neither equals this case nor appears among the
            // replaced fragments.
            case "Motor: ": return new String[]{"Motor: ","Player: ","Leitor: ","Lecteur : ","Player: ","Player: "}[index];
            case "Reproductor de vídeo": return new String[]{"Reproductor de vídeo","Video player","Leitor de vídeo","Lecteur vidéo","Videoplayer","Player video"}[index];
            // The hint text must match character for character, including both sentences and final
            // punctuation, for the translation to be used.
            case "Sin estirar. Pellizca para ampliar o reducir.": return new String[]{"Sin estirar. Pellizca para ampliar o reducir.","No stretching. Pinch to zoom in or out.","Sem esticar. Belisca para ampliar ou reduzir.","Sans déformation. Pincez pour zoomer.","Ohne Verzerrung. Zum Zoomen zwei Finger verwenden.","Senza deformazioni. Pizzica per ingrandire o ridurre."}[index];
            case "Aplicación externa": return new String[]{"Aplicación externa","External app","Aplicação externa","Application externe","Externe App","App esterna"}[index];
            // After the last case, control falls out of the switch and each known Spanish fragment
            // is replaced in turn, replacing every occurrence; later replacements see the text
            // produced by earlier ones. Numbers and codes around the fragments stay untouched: in
            // English, "El proveedor ha rechazado el acceso (HTTP 403). Revisa tu cuenta o el
            // límite de conexiones." becomes "The provider rejected access (HTTP 403). Check your
            // account or connection limit." A string containing none of the fragments comes back
            // with the same content as source.
            case "Cargando emisión…": return new String[]{"Cargando emisión…","Loading stream…","A carregar emissão…","Chargement du flux…","Stream wird geladen…","Caricamento streaming…"}[index];
        }
        // Composed messages: translate each known fragment in place
        return source.replace("Abriendo emisión · ", new String[]{"Abriendo emisión · ","Opening stream · ","A abrir emissão · ","Ouverture du flux · ","Stream öffnen · ","Apertura streaming · "}[index])
            .replace("No se pudo iniciar este motor (", new String[]{"No se pudo iniciar este motor (","Could not start this player (","Não foi possível iniciar este leitor (","Impossible de démarrer ce lecteur (","Player konnte nicht gestartet werden (","Impossibile avviare il player ("}[index])
            .replace("El proveedor ha rechazado el acceso (HTTP ", new String[]{"El proveedor ha rechazado el acceso (HTTP ","The provider rejected access (HTTP ","O fornecedor rejeitou o acesso (HTTP ","Le fournisseur a refusé l’accès (HTTP ","Der Anbieter hat den Zugriff abgelehnt (HTTP ","Il fornitore ha rifiutato l’accesso (HTTP "}[index])
            .replace("La emisión ya no está disponible en el proveedor (HTTP ", new String[]{"La emisión ya no está disponible en el proveedor (HTTP ","The stream is no longer available (HTTP ","A emissão já não está disponível (HTTP ","Le flux n’est plus disponible (HTTP ","Der Stream ist nicht mehr verfügbar (HTTP ","Lo streaming non è più disponibile (HTTP "}[index])
            .replace("El proveedor ha devuelto una página o un error en lugar de vídeo. Revisa el acceso o prueba otra emisión.", new String[]{"El proveedor ha devuelto una página o un error en lugar de vídeo. Revisa el acceso o prueba otra emisión.","The provider returned a page or error instead of video. Check access or try another stream.","O fornecedor devolveu uma página ou erro em vez de vídeo. Verifica o acesso ou tenta outra emissão.","Le fournisseur a renvoyé une page ou une erreur au lieu d’une vidéo. Vérifiez l’accès ou essayez un autre flux.","Der Anbieter hat eine Seite oder einen Fehler statt Video geliefert. Prüfe den Zugriff oder einen anderen Stream.","Il fornitore ha restituito una pagina o un errore invece del video. Verifica l’accesso o prova un altro streaming."}[index])
            .replace("No se pudo interpretar o decodificar la emisión (", new String[]{"No se pudo interpretar o decodificar la emisión (","Could not parse or decode the stream (","Não foi possível interpretar ou descodificar a emissão (","Impossible de lire ou décoder le flux (","Stream konnte nicht gelesen oder dekodiert werden (","Impossibile interpretare o decodificare lo streaming ("}[index])
            .replace("La señal en directo se ha interrumpido.", new String[]{"La señal en directo se ha interrumpido.","The live signal was interrupted.","O sinal em direto foi interrompido.","Le signal en direct a été interrompu.","Das Live-Signal wurde unterbrochen.","Il segnale in diretta è stato interrotto."}[index])
            .replace("El proveedor ha cerrado la emisión sin enviar vídeo.", new String[]{"El proveedor ha cerrado la emisión sin enviar vídeo.","The provider closed the stream without sending video.","O fornecedor fechou a emissão sem enviar vídeo.","Le fournisseur a fermé le flux sans vidéo.","Der Anbieter hat den Stream ohne Video beendet.","Il fornitore ha chiuso lo streaming senza inviare video."}[index])
            .replace("Probando el formato alternativo de la emisión…", new String[]{"Probando el formato alternativo de la emisión…","Trying the alternative stream format…","A tentar o formato alternativo…","Essai du format alternatif…","Alternatives Streamformat wird getestet…","Prova del formato alternativo…"}[index])
            .replace("Formato detectado · adaptando reproducción…", new String[]{"Formato detectado · adaptando reproducción…","Format detected · adapting playback…","Formato detetado · a adaptar reprodução…","Format détecté · adaptation de la lecture…","Format erkannt · Wiedergabe wird angepasst…","Formato rilevato · adattamento riproduzione…"}[index])
            .replace("La conexión con la emisión se ha interrumpido.", new String[]{"La conexión con la emisión se ha interrumpido.","The stream connection was interrupted.","A ligação à emissão foi interrompida.","La connexion au flux a été interrompue.","Die Streamverbindung wurde unterbrochen.","La connessione allo streaming è stata interrotta."}[index])
            .replace("VLC no ha podido abrir o decodificar la emisión.", new String[]{"VLC no ha podido abrir o decodificar la emisión.","VLC could not open or decode the stream.","VLC não conseguiu abrir ou descodificar a emissão.","VLC n’a pas pu ouvrir ou décoder le flux.","VLC konnte den Stream nicht öffnen oder dekodieren.","VLC non ha potuto aprire o decodificare lo streaming."}[index])
            .replace("La emisión tarda demasiado en responder.", new String[]{"La emisión tarda demasiado en responder.","The stream is taking too long to respond.","A emissão demora demasiado a responder.","Le flux met trop de temps à répondre.","Der Stream antwortet zu langsam.","Lo streaming impiega troppo tempo a rispondere."}[index])
            .replace("Ajustando reproducción automáticamente · opción ", new String[]{"Ajustando reproducción automáticamente · opción ","Automatically adjusting playback · option ","A ajustar reprodução automaticamente · opção ","Ajustement automatique de la lecture · option ","Wiedergabe automatisch anpassen · Option ","Adattamento automatico della riproduzione · opzione "}[index])
            .replace("Reconectando… (", new String[]{"Reconectando… (","Reconnecting… (","A ligar novamente… (","Reconnexion… (","Verbindung wird wiederhergestellt… (","Riconnessione… ("}[index])
            .replace("Reproduciendo en ", new String[]{"Reproduciendo en ","Playing on ","A reproduzir em ","Lecture sur ","Wiedergabe auf ","Riproduzione su "}[index])
            .replace("El motor no está generando imagen.", new String[]{"El motor no está generando imagen.","The player is not producing video.","O leitor não está a gerar imagem.","Le lecteur ne produit pas d’image.","Der Player erzeugt kein Bild.","Il player non sta generando immagini."}[index])
            .replace("Revisa tu cuenta o el límite de conexiones.", new String[]{"Revisa tu cuenta o el límite de conexiones.","Check your account or connection limit.","Verifica a conta ou o limite de ligações.","Vérifiez le compte ou la limite de connexions.","Prüfe Konto oder Verbindungslimit.","Verifica l’account o il limite di connessioni."}[index])
            .replace("Se han agotado las alternativas automáticas. El proveedor puede estar enviando una señal vacía, dañada o no disponible. Puedes reintentar desde Más opciones.", new String[]{"Se han agotado las alternativas automáticas. El proveedor puede estar enviando una señal vacía, dañada o no disponible. Puedes reintentar desde Más opciones.","Automatic alternatives are exhausted. The provider may be sending an empty, damaged or unavailable signal. Retry from More options.","As alternativas automáticas esgotaram-se. O fornecedor pode enviar um sinal vazio, danificado ou indisponível. Tenta novamente em Mais opções.","Les alternatives automatiques sont épuisées. Le signal peut être vide, endommagé ou indisponible. Réessayez dans Plus d’options.","Automatische Alternativen sind erschöpft. Das Signal ist möglicherweise leer, beschädigt oder nicht verfügbar. Versuche es unter Weitere Optionen erneut.","Le alternative automatiche sono esaurite. Il segnale potrebbe essere vuoto, danneggiato o non disponibile. Riprova da Altre opzioni."}[index])
            .replace("El proveedor ha enviado una respuesta vacía.", new String[]{"El proveedor ha enviado una respuesta vacía.","The provider sent an empty response.","O fornecedor enviou uma resposta vazia.","Le fournisseur a envoyé une réponse vide.","Der Anbieter hat eine leere Antwort gesendet.","Il fornitore ha inviato una risposta vuota."}[index]);
    }
}
