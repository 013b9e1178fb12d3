package UI;

import java.awt.Component;

import javax.swing.ProgressMonitor;
import javax.swing.SwingUtilities;

/**
 * Monitor de progreso de la aplicacion, usado como javax.swing.ProgressMonitor.
 * Los trabajos en segundo plano lo llaman desde sus hilos: lo que toca la ventana
 * corre en el hilo de eventos, en el orden de las llamadas.
 */
public class CustomProgressMonitor extends ProgressMonitor {

    public CustomProgressMonitor(Component parentComponent, Object message, String note, int min, int max) {
        super(parentComponent, message, note, min, max);
    }

    private static void onEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    @Override
    public void setProgress(int nv) {
        onEdt(() -> super.setProgress(nv));
    }

    @Override
    public void setNote(String note) {
        onEdt(() -> super.setNote(note));
    }

    @Override
    public void setMinimum(int m) {
        onEdt(() -> super.setMinimum(m));
    }

    @Override
    public void setMaximum(int m) {
        onEdt(() -> super.setMaximum(m));
    }

    @Override
    public void close() {
        onEdt(super::close);
    }
}
