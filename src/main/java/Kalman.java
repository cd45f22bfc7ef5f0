/*
 * Runs an extended Kalman filter on a noisy, slowly sweeping sine signal in a background thread
 * and plots the raw measurements in red and the filter's predicted measurements in blue. The state
 * is a 2-vector of the current and previous value of the sine's argument. A constant transition
 * matrix extrapolates it linearly, and the measurement sin(state) is linearized through its
 * cosine. Each loop step samples the signal, corrects and then predicts state and covariance,
 * stores both values in ring buffers, rebuilds the paths and repaints. A vertical slider sets the
 * process noise stdx, and componentResized supplies the horizontal step and transform used for
 * drawing.
 */
import Jama.Matrix;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.text.DecimalFormat;
import java.util.Random;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class Kalman extends JPanel implements ComponentListener, Runnable, ChangeListener 
{
    
    private boolean _active = true;
    private Random _random;
        
    private int _xscale = 1000;
    private float _t  = 0.0f;
    private float _dt = 1.0f;
    /**
     * Ring buffer of the last _xscale measurements, parallel to _ypred. _yln counts filled slots,
     * and once the buffer is full _yix marks the oldest sample.
     */
    private float _ymeas[] = new float[_xscale];
    
    private GeneralPath _pmeas = new GeneralPath();
    
    private float _ypred[] = new float[_xscale];
    private GeneralPath _ppred = new GeneralPath();
    private int _yix = 0;
    private int _yln = 0;
    
    private Matrix _E;  // prediction covariance matrix
    private Matrix _I;  // identity matrix
    private Matrix _A;  // process transformation matrix
    private Matrix _X;  // the predicted state
    
    private float _dx; // pixels in x axis divided by the _xscale
    private AffineTransform _tx;
    
    /**
     * Measurement noise std, used both to add noise in yn and as R in the innovation variance.
     * _stdx is the process noise std.
     */
    private double _stdy = 0.1;
    private double _stdx = 1e-3;
    
    public Kalman() 
    {
        _random = new Random();
        
        setBackground(Color.WHITE);        
        addComponentListener(this);
        
        _E = new Matrix(new double[][]{ {1.0, 0.0},
                                        {0.0, 1.0}});
            
        _I = Matrix.identity(2,2);
        _X = new Matrix(new double[][]{{0.1}, {0.0}});
        // Maps [x_k, x_{k-1}] to [2x_k - x_{k-1}, x_k], a constant-slope extrapolation; for
        // example [0.3, 0.1] becomes [0.5, 0.3].
        _A = new Matrix(new double[][]{{2.0, -1.0},
                                        {1.0,  0.0}});
        
        new Thread(this).start();
    }
    
    private float yn(float t)
    {
        // The inner 4*sin(0.01t) term slowly modulates the phase, so the frequency drifts over
        // time. Gaussian noise with std _stdy is added on top.
        return (float)(Math.sin(0.1*t + 4*Math.sin(0.01*t)) 
                        + _stdy*_random.nextGaussian());  
    }
    
    private void printMatrix(Matrix mx)
    {
        System.out.print("[");
        for (int i=0; i<mx.getRowDimension(); i++)
        {
            System.out.print("[");
            for (int j=0; j<mx.getColumnDimension(); j++)
            {
                if (j != 0) System.out.print(",");
                System.out.print(mx.get(i,j));
            }
            System.out.print("]");
        }
        System.out.println("]");
    }
    
    // This is the Kalman filter algorithm
    public void run()
    {  
        while (_active)
        {
            float pos =  (float)_X.get(0,0);
            float ynv =  yn(_t);
            // Predicted measurement h(x) = sin(pos); C is its Jacobian [cos(pos), 0].
            float ypv =  (float)Math.sin(pos);
            Matrix C = new Matrix(new double[][]{{Math.cos(pos), 0.0}});
            
            double Y = C.times(_E).times(C.transpose())
                    .get(0,0) + _stdy*_stdy;

            Matrix K = _E.times(C.transpose()).times(1.0/Y);

            _X = _X.plus(K.times(ynv-ypv));
            // Uses the prior _E, so it must come after K is computed from that same _E.
            _E = _I.minus(K.times(C)).times(_E);

            // Next step
            _X = _A.times(_X);
            // Covariance prediction A E A^T + stdx^2 I, which lets slider changes take effect on
            // the next step.
            _E = _A.times(_E).times(_A.transpose())
                    .plus(_I.times(_stdx * _stdx));
            
            // Store the measured and predicted values            
	    if (_yln < _ymeas.length)
            {
                _ymeas[_yln] = ynv;
                _ypred[_yln++] = ypv;
	    } else {
                // Once the buffer is full, the oldest slot is overwritten and _yix advances, so it
                // again points at the oldest sample.
                _ymeas[_yix] = ynv;
                _ypred[_yix++] = ypv;
                _yix %= _ymeas.length; // let it wrap through the array
	    }
            
            // Increment the time
            _t += _dt;
            
            // Create GeneralPath for painting
            GeneralPath pm = new GeneralPath();            
            if (_yln > 0)
            {
                // Starts at the oldest sample at x = 0; (i + _yix) % length walks from oldest to
                // newest. While filling, _yix stays 0, so drawing starts at index 0.
                pm.moveTo(0.0f, _ymeas[_yix]);				
                for (int i=1; i<_yln; i++)
                    pm.lineTo(i*_dx, _ymeas[(i + _yix) % _ymeas.length]);
                // The field is replaced only after the path is fully built, so paint never sees a
                // half-built path.
                _pmeas = pm;                
            }

            GeneralPath pp = new GeneralPath();            
            if (_yln > 0)
            {
                pp.moveTo(0.0f, _ypred[_yix]);				
                for (int i=1; i<_yln; i++)
                    pp.lineTo(i*_dx, _ypred[(i + _yix) % _ypred.length]);
                _ppred = pp;                
            }
                         
            repaint();
            
            try {
                // About 15 ms per filter step, plus the time spent computing.
                Thread.sleep(15);
            } catch (InterruptedException ex) {
            }
        }
    }
    
    public void paintComponent(Graphics g)
    {
        super.paintComponent(g);
        Graphics2D g2 = (Graphics2D)g;
        
        g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                            RenderingHints.VALUE_ANTIALIAS_ON);
        
        String sstdx = "stdx = " + (new DecimalFormat("0.00E0")).format(_stdx);
        TextLayout tx = new TextLayout(sstdx, getFont(), g2.getFontRenderContext());
        tx.draw(g2, 10.0f, (float)tx.getBounds().getHeight() + 10.0f);
        
        // Draw the measurements
        _pmeas.transform(_tx);
        g.setColor(Color.RED);
        g2.draw(_pmeas);

        // Draw the filter output
        _ppred.transform(_tx);
        g.setColor(Color.BLUE);
        g2.draw(_ppred);
    }

    public void componentResized(ComponentEvent e)
    {
        _dx = (float)getWidth() / _xscale;        
        // Moves the origin to the vertical middle and scales y by height/4, so a value of 1 sits a
        // quarter of the height below the middle, since Java's y axis points down.
        _tx = AffineTransform.getTranslateInstance(0, getHeight()>>1);
        _tx.scale(1.0, (getHeight()/4.0f));        
    }
    
    public void stateChanged(ChangeEvent e)
    {
        // Slider values 10..50 give stdx = 10^(-p/10): 10 gives 0.1, 30 gives 1e-3, and 50 gives
        // 1e-5.
        float p = ((JSlider)e.getSource()).getValue();
        _stdx = (float)Math.pow(10.0, (-p / 10.0f));
    }
    
    public void componentHidden(ComponentEvent e) {}
    public void componentMoved(ComponentEvent e) {}
    public void componentShown(ComponentEvent e) {}
    
    public static void main(String[] args) 
    {
        JFrame f = new JFrame();
        f.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        Kalman k = new Kalman();
        // Slider moves reach the filter through stateChanged.
        KalmanNoiseSlider ks = new KalmanNoiseSlider();
            ks.addChangeListener(k);
        
        k.setPreferredSize(new Dimension(800,300));
        f.getContentPane().setLayout(new BorderLayout());
        f.getContentPane().add(k, BorderLayout.CENTER);
        f.getContentPane().add(ks, BorderLayout.WEST);
        f.pack();
        f.show();
    }

    static class KalmanNoiseSlider extends JSlider
    {
        
        public KalmanNoiseSlider()
        {
            // Vertical slider with range 10..50 and initial value 30, which matches the initial
            // _stdx of 1e-3.
            super(JSlider.VERTICAL, 10, 50, 30);
            setBackground(Color.WHITE);
            setMajorTickSpacing(10);
            setMinorTickSpacing(5);
            setPaintTicks(true);
        }
        
        public void paintComponent(Graphics g)
        {
            // Fills the white background before the default slider painting.
            g.setColor(Color.WHITE);
            g.fillRect(0, 0, getWidth(), getHeight());
            super.paintComponent(g);    
        }
    }
}
