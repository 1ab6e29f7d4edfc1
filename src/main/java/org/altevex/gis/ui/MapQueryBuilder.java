/*
 * A modal Swing dialog that builds a text filter expression for the map's active vector layer and
 * runs it as a feature selection. The constructor checks the controller and layer in dataInit,
 * loads the non-geometry attributes, then builds the UI. Selecting an attribute fills the second
 * list with that attribute's distinct values in sorted order. Double-clicks on either list and the
 * operator buttons all insert text through updateExpression, at the caret or over the current
 * selection. Execute passes the whole text to the controller's selectFeatures and shows a warning
 * if that throws.
 */
package org.altevex.gis.ui;

import com.decerns.gislib2.MapController;
import com.decerns.gislib2.utils.GisUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UiComponentBuilder;
import org.altevex.gis.utils.Utils;
import org.geotools.feature.FeatureCollection;
import org.geotools.map.MapLayer;
import org.opengis.feature.simple.SimpleFeatureType;
import org.opengis.feature.type.AttributeDescriptor;

public class MapQueryBuilder extends JDialog{

    /**
     * Set once by dataInit and used again only when a query is executed.
     */
    private MapController mapController = null;
    /**
     * Active layer, resolved once at construction; the title, the attribute list and every value
     * lookup read from it.
     */
    private MapLayer mapLayer = null;
    /**
     * Non-geometry attributes of the layer, or null when the layer has none; when null, the
     * attribute list is left empty.
     */
    private Vector<ListElem> mapLayerAttrs = null;

    /**
     * Holds the expression; it is the target of every insertion and the only text the Execute
     * button reads.
     */
    private JTextArea taQEditor = new JTextArea();
    private JList lstAttrs = new JList();
    private JList lstValues = new JList();
    /**
     * Shared hint label that starts empty and is rewritten whenever the mouse moves over an
     * operator button.
     */
    private JLabel lblHintBar = new JLabel();

    private Font arial12b = new Font("Arial", Font.BOLD, 12);
    private Font arial12p = new Font("Arial", Font.PLAIN, 12);


    /**
     * Any failed check in dataInit throws before the UI is built, so the caller gets an exception
     * rather than a half-built dialog. The true argument makes the dialog modal, which is what
     * lets execute block.
     */
    public MapQueryBuilder(Frame parent, MapController mapController) throws Exception {
        super(parent, "Map Query Builder", true);

        dataInit(mapController);

        // Binding at the root pane with WHEN_IN_FOCUSED_WINDOW makes Escape close the dialog
        // whichever child has focus.
        InputMap inmap = getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
        inmap.put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "esc");
        getRootPane().getActionMap().put("esc", actionESC);

        guiInit();
        this.setResizable(false);
        // pack runs after guiInit so the size comes from the preferred sizes set on the child
        // components.
        pack();
    }


    //--------------------------------- Utility objects -----------------------------

    Action actionESC = new AbstractAction() {
        public void actionPerformed(ActionEvent evt) {
            // Disposing a modal dialog ends the blocking setVisible call in execute.
            MapQueryBuilder.this.dispose();
    }};


    //-------------------------------------------------------------------------------


    private void dataInit(MapController mapController) throws Exception {
        // The checks run in order because each step needs the previous result: the controller
        // gives the active layer name, and that name is the ID passed to getMapLayerByID.
        if (mapController == null) {
            throw new Exception ("Map context is not initialized!");
        }
        this.mapController = mapController;

        String layerID = mapController.getActiveLayerName();
        if (layerID == null) {
            throw new Exception ("Active layer is not found!");
        }
        mapLayer = mapController.getMapData().getMapLayerByID(layerID);
        if (mapLayer == null) {
            throw new Exception ("Active layer is not found!");
        }
        int layerType = GisUtils.getMapLayerType(mapLayer);
        // only vector layer types (1, 2, 3) are accepted
        if (layerType != 1 &&
            layerType != 2 &&
            layerType != 3)
        {
           throw new Exception ("Incorrect layer type! Only vector layer may be used for query building!");
        }

        // Null here, not an empty vector, when the layer holds only geometry.
        mapLayerAttrs = getMapLayerAttrs(mapLayer);
    }


    /**
     * Reads the feature collection only for its schema. The index stored in each ListElem is the
     * descriptor's position in the full schema list, so skipped geometry slots leave gaps: a
     * schema of geometry, NAME, POP gives NAME index 1 and POP index 2.
     */
    private Vector<ListElem> getMapLayerAttrs(MapLayer mapLayer)
        throws Exception
    {
        FeatureCollection features = mapLayer.getFeatureSource().getFeatures();
        SimpleFeatureType ftype = (SimpleFeatureType) features.getSchema();
        Class geomType = ftype.getGeometryDescriptor().getType().getBinding();
        List<AttributeDescriptor> attrDescrList = ftype.getAttributeDescriptors();

        Vector<ListElem> attrs = new Vector<ListElem> ();

        // Geometry object is represented with descriptor and cannot be
        // used in query pane - it must be ignored!
        for (int i=0; i<attrDescrList.size(); i++) {
            AttributeDescriptor attrDescr = attrDescrList.get(i);
            // An attribute is dropped when its binding class equals the geometry binding or is a
            // supertype of it.
            if (!attrDescr.getType().getBinding().isAssignableFrom(geomType)) {
                String attrName = attrDescr.getLocalName();
                // The type code from GisUtils is kept in the ListElem alongside its display text,
                // and later decides quoting for values of that attribute.
                int attrType = GisUtils.getAttributeType(attrDescr.getType().getBinding());
                String descr = Utils.getDataTypeAsStr(attrType);
                ListElem attr = new ListElem(i, attrType, attrName, descr);
                attrs.addElement(attr);
            }
        }
        return ( attrs.size() <= 0 ) ? null : attrs;
    }


    /**
     * Returns an empty vector, never null, when GisUtils has no values. Only the map's keys are
     * used; its Integer values are ignored.
     */
    private Vector<ListElem> getAttrValues(MapLayer mapLayer, ListElem attr) {
        Vector<ListElem> attrVals = new Vector<ListElem>();

        LinkedHashMap<Object,Integer> mapVals =
            GisUtils.getDistinctAttributeValues(mapLayer, attr.name);

        if (mapVals == null) {
            return attrVals;
        }

        // The distinct values are listed in sorted order rather than map order, which requires the
        // keys to be mutually comparable. A null key is dropped before sorting, so it is not listed.
        mapVals.remove(null);
        Object keys[] = mapVals.keySet().toArray();
        Arrays.sort(keys);

        for (int i=0; i<keys.length; i++) {
            Object obj = keys[i];
            if (obj != null) {
                // The ListElem index is the value's position in sorted order, and the attribute's
                // type is copied so listItemDblClickHandler can tell whether to quote it.
                ListElem v = new ListElem(i, attr.type, obj.toString(), null);
                attrVals.addElement(v);
            }
        }

        return attrVals;
    }



    /**
     * Stacks the title, the expression area, its button row, a spacer and the visual editor top to
     * bottom. It relies on dataInit having already set mapLayer.
     */
    private void guiInit() {
        JPanel contentPane = new JPanel();
        contentPane.setLayout(new BoxLayout(contentPane, BoxLayout.PAGE_AXIS));
        contentPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

        int titleWidth = 250;
        int componentWidth = 500;


        String text = mapLayer.getTitle();
        // Layers without a title are labelled with their ID instead.
        if (text == null) {
            text = GisUtils.getMapLayerID(mapLayer);
        }

        contentPane.add(UiComponentBuilder.createTxtLabel(text, titleWidth, arial12b));

        JPanel qeditorPane = UiComponentBuilder.createTitledTextArea(
            "Query Expression:", titleWidth, arial12p, taQEditor, componentWidth, 50, 1);

        contentPane.add(qeditorPane);
        contentPane.add(Box.createVerticalStrut(2));
        contentPane.add(createQedBtnsPane());

        contentPane.add(Box.createVerticalStrut(15));

        JPanel vqEdPane = createVisualQueryEditor();
        contentPane.add(vqEdPane);

        this.setContentPane(contentPane);
    }


    /**
     * The example label sits on the left, and the glue pushes the Execute and Clear buttons to the
     * right edge.
     */
    private JPanel createQedBtnsPane() {
        JPanel pane = new JPanel();
        pane.setLayout (new BoxLayout(pane, BoxLayout.LINE_AXIS));

        Dimension buttonSize = new Dimension(85, 21);

        JLabel label = new JLabel(" *Example: (ATTR1 < 10) OR ((ATTR2 - ATTR1) >= 5) ");
        label.setFont (new Font("Arial", Font.PLAIN, 10));
        pane.add(label);
        pane.add(Box.createHorizontalGlue());


        JButton btnExec = new JButton("Execute");
        btnExec.setFont(arial12p);
        btnExec.setPreferredSize(buttonSize);
        btnExec.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                execQueryHandler();
            }});
        pane.add(btnExec);
        pane.add(Box.createHorizontalStrut(2));


        JButton btnClear = new JButton("Clear");
        btnClear.setFont(arial12p);
        btnClear.setPreferredSize(buttonSize);
        btnClear.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                // Clearing empties the area and returns focus so the user can type straight away.
                taQEditor.setText(null);
                taQEditor.requestFocus();
            }});
        pane.add(btnClear);

        return pane;
    }


    /**
     * Lays out the attribute list, the operator grid with its hint bar, and the value list from
     * left to right.
     */
    private JPanel createVisualQueryEditor() {
        JPanel pane = new JPanel();
        pane.setLayout (new BoxLayout(pane, BoxLayout.LINE_AXIS));

        if (mapLayerAttrs != null) {
            lstAttrs.setListData(mapLayerAttrs);
        }
        // Each change of attribute selection reloads the value list.
        lstAttrs.addListSelectionListener( new ListSelectionListener() {
            public void valueChanged(ListSelectionEvent e) {
                attrSelChangedHandler();
            }
        });

        lstAttrs.addMouseListener( new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Attribute names get surrounding blanks but are never quoted.
                listItemDblClickHandler(e, true, false);
            }
        });
        pane.add(createListSelector("Attributes:", lstAttrs));

        pane.add(Box.createHorizontalStrut(5));
        pane.add(createOperationBtnsPane());
        pane.add(Box.createHorizontalStrut(5));

        lstValues.addMouseListener( new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Values are inserted without blanks, and quoted only when their type code is 14.
                listItemDblClickHandler(e, false, true);
            }
        });
        pane.add(createListSelector("Values:", lstValues));

        return pane;
    }


    private void attrSelChangedHandler() {
        // Clearing first means a deselection leaves the value list empty instead of showing the
        // previous attribute's values.
        lstValues.setListData(new Vector<ListElem>());

        ListElem selElem = (ListElem)lstAttrs.getSelectedValue();

        if (selElem == null) {
            return;
        }

        java.util.Vector<ListElem> vecValues = getAttrValues(mapLayer, selElem);
        if (vecValues == null) {
            return;
        }
        lstValues.setListData(vecValues);
    }



    /**
     * The inserted length is passed as the offset so the caret ends just after the new text. For
     * example, a string value Oslo becomes 'Oslo' with length 6, and an attribute NAME becomes "
     * NAME " with length 6.
     */
    private void listItemDblClickHandler(MouseEvent e, boolean addBlanks, boolean isValue) {
        JList list = (JList)e.getComponent();

        if (e.getClickCount() == 2) { // 2-clicks
            // locationToIndex gives -1 for an empty list, so the click is ignored.
            int index = list.locationToIndex(e.getPoint());
            if (index < 0)
                return;
            ListElem elem = (ListElem)(list.getModel().getElementAt(index));
            String elemTxt = elem.name;
            int elemLen = elem.name.length();

            // string values (type 14) are quoted
            if (isValue && (elem.type == 14)) {
                elemTxt = "\'" + elemTxt + "\'";
                elemLen = elemLen + 2;
            }

            // add blanks and update len
            if (addBlanks) {
                elemTxt = " " + elemTxt + " ";
                elemLen = elemLen + 2;
            }

            updateExpression(elemTxt, elemLen);
        }
    }



    private JPanel createListSelector(String title, JList list) {
        JPanel pane = new JPanel(new BorderLayout());

        JLabel label = new JLabel(title);
        label.setPreferredSize(new Dimension(150, 21));
        label.setFont(arial12p);
        pane.add(label, BorderLayout.NORTH);

        list.setFont(arial12p);
        // Single selection makes getSelectedValue the only selected element, which
        // attrSelChangedHandler depends on.
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        JScrollPane scroll = new JScrollPane(list);
        scroll.setPreferredSize(new Dimension(150, 175));

        pane.add(scroll);

        return pane;
    }


    /**
     * The twelve buttons fill the 4 by 3 grid row by row, three per row. Each inserts its operator
     * padded with blanks and passes its full length as the offset, so the caret lands after it;
     * hovering sets the hint text.
     */
    private JPanel createOperationBtnsPane() {
        JPanel opButtons = new JPanel();
        opButtons.setLayout (new BoxLayout(opButtons, BoxLayout.PAGE_AXIS));

        opButtons.add(Box.createVerticalStrut(30));

        JPanel buttons = new JPanel(new GridLayout(4,3,1,1));

        // "="
        JButton btnEqual = new JButton(" = ");
        btnEqual.setFont(new Font("Arial", Font.BOLD, 11));
        btnEqual.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateExpression(" = ", 3);
            }});
        btnEqual.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X = 100");
            }});
        buttons.add(btnEqual);


        // "<>"
        JButton btnNotEqual = new JButton(" <> ");
        btnNotEqual.setFont(new Font("Arial", Font.BOLD, 11));
        btnNotEqual.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" <> ", 4);
            }});
        btnNotEqual.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X <> Y");
            }});
        buttons.add(btnNotEqual);


        // "AND"
        JButton btnAnd = new JButton(" AND ");
        btnAnd.setFont(new Font("Arial", Font.BOLD, 11));
        btnAnd.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" AND ", 5);
            }});
        btnAnd.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X <> 5 AND X > 3");
            }});
        buttons.add(btnAnd);


        // ">"
        JButton btnMore = new JButton(" > ");
        btnMore.setFont(new Font("Arial", Font.BOLD, 11));
        btnMore.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" > ", 3);
            }});
        btnMore.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X > 5");
            }});
        buttons.add(btnMore);


        // ">="
        JButton btnMoreEq = new JButton(" >= ");
        btnMoreEq.setFont(new Font("Arial", Font.BOLD, 11));
        btnMoreEq.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" >= ", 4);
            }});
        btnMoreEq.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X >= 1");
            }});
        buttons.add(btnMoreEq);


        // "OR"
        JButton btnOr = new JButton(" OR ");
        btnOr.setFont(new Font("Arial", Font.BOLD, 11));
        btnOr.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" OR ", 4);
            }});
        btnOr.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X < 5 OR X > 10");
            }});
        buttons.add(btnOr);


        // "<"
        JButton btnLess = new JButton(" < ");
        btnLess.setFont(new Font("Arial", Font.BOLD, 11));
        btnLess.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" < ", 3);
            }});
        btnLess.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X < 15");
            }});
        buttons.add(btnLess);


        // "<="
        JButton btnLessEq = new JButton(" <= ");
        btnLessEq.setFont(new Font("Arial", Font.BOLD, 11));
        btnLessEq.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" <= ", 4);
            }});
        btnLessEq.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X <= 100");
            }});
        buttons.add(btnLessEq);


        // "NOT"
        JButton btnNot = new JButton(" NOT ");
        btnNot.setFont(new Font("Arial", Font.BOLD, 11));
        btnNot.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" NOT ", 5);
            }});
        btnNot.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  NOT X > 25");
            }});
        buttons.add(btnNot);


        // "("
        JButton btnLP = new JButton(" ( ");
        btnLP.setFont(new Font("Arial", Font.BOLD, 11));
        btnLP.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" ( ", 3);
            }});
        btnLP.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X IN (1,2) OR (Y + 1) > 5");
            }});
        buttons.add(btnLP);


        // ")"
        JButton btnRP = new JButton(" ) ");
        btnRP.setFont(new Font("Arial", Font.BOLD, 11));
        btnRP.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            updateExpression(" ) ", 3);
            }});
        btnRP.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  (X > 1 AND (Y + Z) > 5)");
            }});
        buttons.add(btnRP);


        // "()IN"
        JButton btnIn = new JButton(" IN ");
        btnIn.setFont(new Font("Arial", Font.BOLD, 11));
        btnIn.addActionListener( new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            // The offset of 5 covers only " IN (", so the caret is left inside the empty
            // parentheses, ready for the value list, rather than after the 7 inserted characters.
            updateExpression(" IN () ", 5);
            }});
        btnIn.addMouseMotionListener( new MouseMotionAdapter() {
            public void mouseMoved(MouseEvent e) {
                lblHintBar.setText("Example:  X IN ('Aa', 'Bb', 'Cc')");
            }});
        buttons.add(btnIn);


        opButtons.add(buttons);
        opButtons.add(Box.createVerticalStrut(5));

        opButtons.add(createHintBar());
        opButtons.add(Box.createVerticalStrut(5));

        return opButtons;
    }


    /**
     * The yellow panel with a red line border frames the shared hint label, which is transparent
     * so the panel colour shows through.
     */
    private JPanel createHintBar() {
        JPanel pane = new JPanel(new BorderLayout());

        pane.setBorder(BorderFactory.createLineBorder(Color.RED, 1));
        pane.setBackground(new Color(255, 255, 225));

        lblHintBar.setHorizontalAlignment(SwingConstants.CENTER);
        lblHintBar.setFont(new Font("Arial", Font.BOLD, 11));
        lblHintBar.setPreferredSize(new Dimension(150, 21));
        lblHintBar.setOpaque(false);
        pane.add(lblHintBar, BorderLayout.CENTER);

        return pane;
    }



    /**
     * The offset is the caret position relative to the start of the insertion. A selection is
     * replaced in place; otherwise the text is rebuilt with the new text inserted at the caret.
     * For example, with "X" and the caret at 1, inserting " = " with offset 3 gives "X = " and the
     * caret at 4. The offset must not run past the end of the text, or setCaretPosition throws
     * IllegalArgumentException.
     */
    private void updateExpression (String text, int offset) {

        int curPos = 0;
        int selStart = taQEditor.getSelectionStart();
        int selEnd = taQEditor.getSelectionEnd();

        if (selStart != selEnd) {
            taQEditor.replaceRange(text, selStart, selEnd);
            curPos = selStart;
        }
        else {
            curPos = taQEditor.getCaretPosition();
            StringBuffer buffer = new StringBuffer(taQEditor.getText());
            buffer.insert(curPos, text);
            // setText moves the caret, so it is set again explicitly below.
            taQEditor.setText(buffer.toString());
        }

        taQEditor.setCaretPosition(curPos + offset);
        taQEditor.requestFocus();
    }



    private void execQueryHandler() {
        String query = taQEditor.getText();
        // Empty or whitespace-only text shows a warning and never reaches the controller.
        if (query == null || query.trim().length() <= 0) {
            JOptionPane.showMessageDialog(this, "Query expression is not defined!", "Warning",
                JOptionPane.WARNING_MESSAGE);
            return;
        }

        try {
            mapController.selectFeatures(query);
        } catch (Exception ex) {
            JOptionPane.showMessageDialog(this, "Incorrect query expression!", "Warning",
                JOptionPane.WARNING_MESSAGE);
        }
    }



    /**
     * Because the dialog is modal, setVisible blocks until the dialog is disposed, and the method
     * then returns true whatever happened.
     */
    public boolean execute() {
        this.setVisible(true);
        return true;
    }

}
