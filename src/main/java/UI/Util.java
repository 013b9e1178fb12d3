package UI;

import javax.swing.JOptionPane;

public class Util {

    /** Pregunta si/no con icono de pregunta; true si la respuesta es si. */
    public static boolean ConfirmQuestionDialog(String msg, String title) {
        return confirm(msg, title, JOptionPane.QUESTION_MESSAGE);
    }

    /** Pregunta si/no con icono de advertencia; true si la respuesta es si. */
    public static boolean ConfirmWarningDialog(String msg, String title) {
        return confirm(msg, title, JOptionPane.WARNING_MESSAGE);
    }

    private static boolean confirm(String msg, String title, int messageType) {
        return JOptionPane.showConfirmDialog(null, msg, title, JOptionPane.YES_NO_OPTION,
                messageType) == JOptionPane.YES_OPTION;
    }
}
