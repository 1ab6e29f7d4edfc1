/*
 * Builds a Swing editor for one map layer's legend and turns the edited widget values back into a
 * new LayerLegInfo. The constructor reads the layer's current legend from the LegDataHolder and
 * converts its elements into RangeElemDC rows. It then assembles tabs chosen by the layer type
 * code: general styling for each of the four known types, a range table for polygon and raster
 * layers, and label settings for point, line and polygon layers. The widgets are fields shared by
 * all builder methods, so the same slider, combo box or ColorBox is first filled from the old
 * legend and later read back. A successful handleOkAction validates the line-type text, then
 * createLegend reads every widget through createMapLayerLegend and keeps the result for
 * getCreatedLegend, while handleCancelAction clears it.
 */
package org.altevex.gis.ui.layer.legeditor;

import com.decerns.gislib2.legend.DoubleRange;
import com.decerns.gislib2.legend.LayerLegInfo;
import com.decerns.gislib2.legend.LegElem;
import com.decerns.gislib2.legend.MapLayerLegend;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.altevex.gis.ui.utils.DlgContainer;
import org.altevex.gis.ui.utils.DlgContainerItem;
import org.altevex.gis.ui.utils.FontChooserPanel;
import org.altevex.gis.ui.utils.ListElem;
import org.altevex.gis.ui.utils.UIUtils;

/**
 * Acts as the content of a DlgContainer dialog: it hands itself out as the content pane and
 * answers the OK and cancel actions, keeping the built legend in createdLegend.
 */
public class LegEditorPane extends JPanel implements DlgContainerItem
{

    /**
     * Source of the layer's current legend, title and attribute lists; it is assigned only in the
     * constructor and is read by every builder method and by createLegend.
     */
    private LegDataHolder legDataHolder = null;
    /**
     * Type of the legend being edited, captured once in the constructor; getLegTypeSelector uses
     * it only to decide whether the unique-values box starts ticked.
     */
    private int legType = -1;
    /**
     * Rows built by initLegRangeData from the existing legend elements, or null when there are
     * none or reading them failed; getRangeEd hands them to the range table once.
     */
    private Vector<RangeElemDC> vecRangeElems = null;
    /**
     * Result of the last successful OK action; it is null before that and after cancel.
     */
    private LayerLegInfo createdLegend = null;
    /**
     * Holds ListElem entries whose id is the point type code that createMapLayerLegend writes
     * back.
     */
    private JComboBox cmbPointType = new JComboBox();
    /**
     * Point size limited to 1..15; values outside this span that come from the legend are clamped
     * by the slider's model.
     */
    private JSlider sldPointSize = new JSlider(JSlider.HORIZONTAL,
                                               1,
                                               15,
                                               5);
    /**
     * Line and fill color swatches; their alpha follows the transparency slider through that
     * slider's change listener.
     */
    private ColorBox defLineColorBox = new ColorBox(Color.BLACK);
    private ColorBox defFillColorBox = new ColorBox(Color.WHITE);
    /**
     * Comma-separated dash pattern text, checked in handleOkAction and converted to ints by
     * getLineType.
     */
    private JTextField txtLineType = new JTextField();
    /**
     * Line width limited to 1..5, with one label for each whole value.
     */
    private JSlider sldLineWidth = new JSlider(JSlider.HORIZONTAL,
                                               1,
                                               5,
                                               1);
    /**
     * Opacity from 0 to 255, starting fully opaque at 255; its value becomes the legend alpha.
     */
    private JSlider sldTransparency = new JSlider(JSlider.HORIZONTAL,
                                                  0,
                                                  255,
                                                  255);
    /**
     * Attribute the legend classifies by; the ListElem type of its selection decides the legend
     * type and whether chkLegType can be changed.
     */
    private JComboBox cmbLegAttrSelector = new JComboBox();
    /**
     * Ticked means legend type 2 in getMapLayerLegendType when the attribute type leaves the
     * choice open; toggling it empties the range table.
     */
    private JCheckBox chkLegType = new JCheckBox("Unique values");
    /**
     * Created only by getRangeEd, so it stays null for point and line layers; this is why the
     * transparency listener and getLegendElements test it for null.
     */
    private RangeTableModel rangeTableModel = null;
    private JTable tblRanges = null;
    private JComboBox cmbLabelAttrSelector = new JComboBox();
    /**
     * Null after Reset; createMapLayerLegend then leaves the label font out of the new legend.
     */
    private Font labelFont = null;
    private JTextField txtFontDescr = new JTextField();
    private ColorBox labelColorBox = new ColorBox(Color.BLACK);
    private ColorBox labelHaloColorBox = new ColorBox(Color.WHITE);
    /**
     * Size objects reused by many labels, combo boxes and swatches across all tabs.
     */
    private Dimension d_120x21 = new Dimension(120,
                                               21);
    private Dimension d_50x25 = new Dimension(50,
                                              25);

    /**
     * Order matters: legType and vecRangeElems must be set before createLegEditorCmp runs, because
     * the range table and the unique-values box read them while being built.
     */
    public LegEditorPane(LegDataHolder data)
    {
        super();
        this.legDataHolder = data;
        this.legType = this.legDataHolder.getLayerLegInfo().getLayerLegend().getType();
        this.vecRangeElems = initLegRangeData();
        //-------------------
        this.setLayout(new BorderLayout());
        JPanel lblWrapper= new JPanel(new BorderLayout());
        lblWrapper.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
        JLabel label = new JLabel(this.legDataHolder.getLayerTitle());
        label.setFont(new Font("Arial", Font.BOLD, 11));
        label.setPreferredSize(new Dimension(200, 21));
        lblWrapper.add(label, BorderLayout.CENTER);
        this.add(lblWrapper, BorderLayout.NORTH);
        this.add(createLegEditorCmp(), BorderLayout.CENTER);
    }

    /**
     * Converts every existing legend element into a RangeElemDC that carries its fill color, text
     * label and values joined into one string. It returns null, not an empty vector, when the
     * legend has no elements. Any exception while reading is printed to standard error and also
     * yields null, so construction continues with an empty table.
     */
    private Vector<RangeElemDC> initLegRangeData()
    {
        try
        {
            LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
            Vector<LegElem> vecLegElem = llinfo.getLayerLegend().getVecElems();
            if (vecLegElem == null || vecLegElem.size() <= 0)
            {
                return null;
            }
            //----------------------------
            Vector<RangeElemDC> rangeElems = new Vector<RangeElemDC>();
            for (LegElem elem : vecLegElem)
            {
                rangeElems.add(new RangeElemDC(elem.getFillColor(),
                                               elem.getTextLabel(),
                                               getLegElemValueAsStr(elem)));
            }
            return rangeElems;
        }
        catch (Exception ex)
        {
            System.err.println("LegEditorPane.initLegRangeData - "+ex.toString());
            return null;
        }
    }

    /**
     * Joins the element's value objects with ", " and skips null entries; for values 3, null and 7
     * the result is "3, 7". A null element or a null or empty value list gives the empty string.
     */
    private String getLegElemValueAsStr(LegElem legElem)
    {
        String str = "";
        if (legElem != null)
        {
            Vector<Object> vecVal = legElem.getVecValue();
            if (vecVal != null && vecVal.size() > 0)
            {
                for (Object obj : vecVal)
                {
                    if (obj == null)
                    {
                        continue;
                    }
                    // The separator is added only after something has been written, so a leading
                    // null value leaves no stray comma.
                    if (str.length() > 0)
                    {
                        str += ", ";
                    }
                    str += obj.toString();
                }
            }
        }
        return str;
    }

    /**
     * A layer type code other than the four handled ones yields an empty panel, so no widget is
     * configured and createMapLayerLegend later reads only the field initial values.
     */
    private Component createLegEditorCmp()
    {
        int layerType = this.legDataHolder.getLayerLegInfo().getLayerType();
        // layer types: 1 - point, 2 - line, 3 - polygon, 5 - raster
        switch (layerType)
        {
            case 1:
                return initPointLegEditor();
            case 2:
                return initLineLegEditor();
            case 3:
                return initPolyLegEditor();
            case 5:
                return initRasterLegEditor();
            default:
                return new JPanel();
        }
    }

    /**
     * Raster layers get a fill color, opacity and the range table, but no line or label settings.
     */
    private JPanel initRasterLegEditor()
    {
        JPanel rasterLegEditor = new JPanel(new BorderLayout());
        //-------------------
        JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
        //GENERAL TAB
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));
        tab1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab1.add(getFillColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getTransparencyEd());
        tab1.add(Box.createVerticalGlue());
        tpane.addTab("General", tab1);
        //DYNAMIC RANGE TAB
        JPanel tab2 = new JPanel(new BorderLayout());
        tab2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab2.add(getRangeEd(), BorderLayout.CENTER);
        tpane.addTab("Ranges", tab2);
        //-------------------
        rasterLegEditor.add(tpane, BorderLayout.CENTER);
        return rasterLegEditor;
    }

    /**
     * Point layers have no range tab, so rangeTableModel stays null and getMapLayerLegendType
     * returns -1 for them.
     */
    private JPanel initPointLegEditor()
    {
        JPanel pointLegEditor = new JPanel(new BorderLayout());
        //-------------------
        JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
        //GENERAL TAB
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));
        tab1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab1.add(getLineColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getFillColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getPointTypeSelector());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getPointSizeEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getTransparencyEd());
        tab1.add(Box.createVerticalGlue());
        tpane.addTab("General", tab1);
        //TEXT LABELS TAB
        JPanel tab3 = new JPanel(new BorderLayout());
        tab3.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab3.add(getTextLabelEd(), BorderLayout.NORTH);
        tpane.addTab("Labels", tab3);
        //-------------------
        pointLegEditor.add(tpane, BorderLayout.CENTER);
        return pointLegEditor;
    }

    /**
     * Only this editor shows line type and width; for other layer types createMapLayerLegend still
     * writes the initial values of those controls.
     */
    private JPanel initLineLegEditor()
    {
        JPanel lineLegEd = new JPanel(new BorderLayout());
        //-------------------
        JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
        //GENERAL TAB
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));
        tab1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab1.add(getLineColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getLineTypeEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getLineWidthEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getTransparencyEd());
        tab1.add(Box.createVerticalGlue());
        tpane.addTab("General", tab1);
        //TEXT LABELS TAB
        JPanel tab3 = new JPanel(new BorderLayout());
        tab3.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab3.add(getTextLabelEd(), BorderLayout.NORTH);
        tpane.addTab("Labels", tab3);
        //-------------------
        lineLegEd.add(tpane, BorderLayout.CENTER);
        return lineLegEd;
    }

    /**
     * Polygon layers are the only type that gets all three tabs: general styling, ranges and
     * labels.
     */
    private JPanel initPolyLegEditor()
    {
        JPanel polyLegEditor = new JPanel(new BorderLayout());
        //-------------------
        JTabbedPane tpane = new JTabbedPane(JTabbedPane.TOP);
        //GENERAL TAB
        JPanel tab1 = new JPanel();
        tab1.setLayout(new BoxLayout(tab1, BoxLayout.PAGE_AXIS));
        tab1.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab1.add(getLineColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getFillColorEd());
        tab1.add(Box.createVerticalStrut(10));
        tab1.add(getTransparencyEd());
        tab1.add(Box.createVerticalGlue());
        tpane.addTab("General", tab1);
        //DYNAMIC RANGE TAB
        JPanel tab2 = new JPanel(new BorderLayout());
        tab2.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab2.add(getRangeEd(), BorderLayout.CENTER);
        tpane.addTab("Ranges", tab2);
        //TEXT LABELS TAB
        JPanel tab3 = new JPanel(new BorderLayout());
        tab3.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
        tab3.add(getTextLabelEd(), BorderLayout.NORTH);
        tpane.addTab("Labels", tab3);
        //-------------------
        polyLegEditor.add(tpane, BorderLayout.CENTER);
        return polyLegEditor;
    }

    /**
     * Offers six fixed shapes with ids 10 through 15 and preselects the one whose id equals the
     * legend's default point type. When no id matches, getElemIndexById returns -1, the combo box
     * has no selection, and createMapLayerLegend then skips setDefPointType.
     */
    private JPanel getPointTypeSelector()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        int pointType = llinfo.getLayerLegend().getDefPointType();
        //-------------------
        JPanel ptypeSelector = new JPanel();
        ptypeSelector.setLayout(new BoxLayout(ptypeSelector, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Point type:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        ptypeSelector.add(label);
        Vector<ListElem> vecPointTypes = new Vector<ListElem>();
        ListElem elem = new ListElem(10,
                                     -1,
                                     "CIRCLE",
                                     null);
        vecPointTypes.addElement(elem);
        elem = new ListElem(11,
                            -1,
                            "CROSS",
                            null);
        vecPointTypes.addElement(elem);
        elem = new ListElem(12,
                            -1,
                            "SQUARE",
                            null);
        vecPointTypes.addElement(elem);
        elem = new ListElem(13,
                            -1,
                            "STAR",
                            null);
        vecPointTypes.addElement(elem);
        elem = new ListElem(14,
                            -1,
                            "TRIANGLE",
                            null);
        vecPointTypes.addElement(elem);
        elem = new ListElem(15,
                            -1,
                            "X",
                            null);
        vecPointTypes.addElement(elem);
        //-------------------
        DefaultComboBoxModel model = new DefaultComboBoxModel(vecPointTypes);
        this.cmbPointType.setModel(model);
        this.cmbPointType.setSelectedIndex(getElemIndexById(vecPointTypes, pointType));
        this.cmbPointType.setPreferredSize(this.d_120x21);
        this.cmbPointType.setMaximumSize(this.d_120x21);
        this.cmbPointType.setFont(new Font("Arial", Font.PLAIN, 12));
        ptypeSelector.add(this.cmbPointType);
        ptypeSelector.add(Box.createHorizontalGlue());
        return ptypeSelector;
    }

    /**
     * The legend stores the size as a float but the slider holds ints, so the cast truncates, e.g.
     * 4.7 becomes 4. Labels are painted every 2 units from the minimum: 1, 3, 5 and so on up to
     * 15.
     */
    private JPanel getPointSizeEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        float pointSize = llinfo.getLayerLegend().getDefPointSize();
        //-------------------
        JPanel psizeSelector = new JPanel();
        psizeSelector.setLayout(new BoxLayout(psizeSelector, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Point Size:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        psizeSelector.add(label);
        this.sldPointSize.setPreferredSize(new Dimension(120, 35));
        this.sldPointSize.setFont(new Font("Arial", Font.PLAIN, 11));
        this.sldPointSize.setLabelTable(this.sldPointSize.createStandardLabels(2));
        this.sldPointSize.setPaintLabels(true);
        this.sldPointSize.setPaintTicks(false);
        this.sldPointSize.setValue((int) pointSize);
        psizeSelector.add(this.sldPointSize);
        psizeSelector.add(Box.createHorizontalGlue());
        return psizeSelector;
    }

    /**
     * Shows the legend's default line color with the legend alpha applied to the swatch.
     */
    private JPanel getLineColorEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        Color defLineColor = llinfo.getLayerLegend().getDefLineColor();
        int alpha = llinfo.getLayerLegend().getAlpha();
        //-------------------
        return getColorEd("Def Line Color:",
                          this.defLineColorBox,
                          defLineColor,
                          alpha);
    }

    /**
     * Shows the legend's default fill color with the legend alpha applied; it is the only color
     * control of the raster editor.
     */
    private JPanel getFillColorEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        Color defFillColor = llinfo.getLayerLegend().getDefFillColor();
        int alpha = llinfo.getLayerLegend().getAlpha();
        //-------------------
        return getColorEd("Def Fill Color:",
                          this.defFillColorBox,
                          defFillColor,
                          alpha);
    }

    /**
     * Renders the int pattern as text, e.g. {4, 2} becomes "4, 2"; a null pattern leaves the field
     * empty. The small label beside the field explains the pairs as dash length then gap.
     */
    private JPanel getLineTypeEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        int[] lineType = llinfo.getLayerLegend().getDefLineType();
        //-------------------
        JPanel ltypeEd = new JPanel();
        ltypeEd.setLayout(new BoxLayout(ltypeEd, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Line Type:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        ltypeEd.add(label);
        String str = "";
        if (lineType != null)
        {
            for (int i = 0; i < lineType.length; i++)
            {
                // The separator goes before each value except the first, so a single value shows
                // with no comma.
                if (i > 0)
                {
                    str += ", ";
                }
                str += lineType[i];
            }
        }
        this.txtLineType.setText(str);
        Dimension d_55x21 = new Dimension(55, 21);
        this.txtLineType.setPreferredSize(d_55x21);
        this.txtLineType.setMaximumSize(d_55x21);
        ltypeEd.add(this.txtLineType);
        label = new JLabel(" x,y: x - line, y - space");
        label.setPreferredSize(new Dimension(120, 21));
        label.setFont(new Font("Arial", Font.PLAIN, 10));
        ltypeEd.add(label);
        ltypeEd.add(Box.createHorizontalGlue());
        return ltypeEd;
    }

    /**
     * Starts at the legend's default width; with labels every 1 unit the slider shows 1 to 5.
     */
    private JPanel getLineWidthEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        int lineWidth = llinfo.getLayerLegend().getDefLineWidth();
        //-------------------
        JPanel lwidthEd = new JPanel();
        lwidthEd.setLayout(new BoxLayout(lwidthEd, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Line Width:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        lwidthEd.add(label);
        this.sldLineWidth.setPreferredSize(new Dimension(120, 35));
        this.sldLineWidth.setFont(new Font("Arial", Font.PLAIN, 11));
        this.sldLineWidth.setLabelTable(this.sldLineWidth.createStandardLabels(1));
        this.sldLineWidth.setPaintLabels(true);
        this.sldLineWidth.setPaintTicks(false);
        this.sldLineWidth.setValue(lineWidth);
        lwidthEd.add(this.sldLineWidth);
        lwidthEd.add(Box.createHorizontalGlue());
        return lwidthEd;
    }

    /**
     * Starts at the legend alpha. createStandardLabels(255) on a slider from 0 to 255 puts labels
     * only at the two ends.
     */
    private JPanel getTransparencyEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        int alpha = llinfo.getLayerLegend().getAlpha();
        //-------------------
        JPanel transparencyEd = new JPanel();
        transparencyEd.setLayout(new BoxLayout(transparencyEd, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Opaque:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        transparencyEd.add(label);
        this.sldTransparency.setPreferredSize(new Dimension(120, 35));
        this.sldTransparency.setFont(new Font("Arial", Font.PLAIN, 11));
        this.sldTransparency.setLabelTable(this.sldTransparency.createStandardLabels(255));
        this.sldTransparency.setPaintLabels(true);
        this.sldTransparency.setPaintTicks(false);
        this.sldTransparency.setValue(alpha);
        // Reapplies each swatch's current color with the new alpha and passes the alpha to the
        // range table when one exists, which happens only for polygon and raster layers. The label
        // and halo color swatches keep their alpha.
        this.sldTransparency.addChangeListener(new ChangeListener()
        {
            public void stateChanged(ChangeEvent e)
            {
                int alpha = LegEditorPane.this.sldTransparency.getValue();
                //-------------------
                LegEditorPane.this.defLineColorBox.setColor(LegEditorPane.this.defLineColorBox.getColor(),
                                                            alpha);
                LegEditorPane.this.defFillColorBox.setColor(LegEditorPane.this.defFillColorBox.getColor(),
                                                            alpha);
                if (LegEditorPane.this.rangeTableModel != null)
                {
                    LegEditorPane.this.rangeTableModel.setTransparency(alpha);
                }
            }
        });
        transparencyEd.add(this.sldTransparency);
        transparencyEd.add(Box.createHorizontalGlue());
        return transparencyEd;
    }

    /**
     * Order matters here: getLegAttrSelector runs updateLegTypeSelectorEnabledState before
     * getLegTypeSelector sets the box from legType, so at first the attribute decides only whether
     * the box is enabled. rangeTableModel is created after both selectors, and each of their
     * listeners that uses it is added after the initial values are set, so no listener runs before
     * the model exists.
     */
    private JPanel getRangeEd()
    {
        JPanel rangeEd = new JPanel(new BorderLayout());
        //-------------------
        JPanel wrapper = new JPanel();
        wrapper.setLayout(new BoxLayout(wrapper, BoxLayout.PAGE_AXIS));
        //-------------------
        wrapper.add(getLegAttrSelector());
        wrapper.add(Box.createVerticalStrut(10));
        wrapper.add(getLegTypeSelector());
        wrapper.add(Box.createVerticalStrut(10));
        //-------------------
        rangeEd.add(wrapper, BorderLayout.NORTH);
        //-------------------
        RangeTableCellRenderer cellRenderer = new RangeTableCellRenderer();
        this.rangeTableModel = new RangeTableModel();
        this.tblRanges = new JTable(this.rangeTableModel);
        this.tblRanges.getTableHeader().setFont(new Font("Arial", Font.PLAIN, 12));
        this.tblRanges.getTableHeader().setReorderingAllowed(false);
        this.tblRanges.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        //-------------------
        this.tblRanges.getColumnModel().getColumn(0).setPreferredWidth(55);
        this.tblRanges.getColumnModel().getColumn(0).setCellRenderer(cellRenderer);
        //-------------------
        this.tblRanges.getColumnModel().getColumn(1).setPreferredWidth(125);
        this.tblRanges.getColumnModel().getColumn(1).setCellRenderer(cellRenderer);
        //-------------------
        this.tblRanges.getColumnModel().getColumn(2).setPreferredWidth(125);
        this.tblRanges.getColumnModel().getColumn(2).setCellRenderer(cellRenderer);
        //-------------------
        this.tblRanges.addMouseListener(new SelectionMouseListener());
        //-------------------
        this.rangeTableModel.setRangeElems(vecRangeElems);
        //-------------------
        JScrollPane scroll = new JScrollPane(this.tblRanges);
        scroll.setPreferredSize(new Dimension(250, 200));
        rangeEd.add(scroll, BorderLayout.CENTER);
        //-------------------
        Dimension d_75x21 = new Dimension(75, 21);
        JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new BoxLayout(buttonsPane, BoxLayout.LINE_AXIS));
        buttonsPane.setBorder(BorderFactory.createEmptyBorder(10, 0, 0, 0));
        buttonsPane.add(Box.createHorizontalGlue());
        JButton btnAdd = new JButton("Add...");
        btnAdd.setPreferredSize(d_75x21);
        btnAdd.setFont(new Font("Arial", Font.PLAIN, 11));
        // Needs a selected attribute. The editor gets no existing row, the unique-values flag and
        // the attribute's display text, and on OK every row it returns is added to the table.
        btnAdd.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                ListElem edc = (ListElem) LegEditorPane.this.cmbLegAttrSelector.getSelectedItem();
                if (edc == null)
                {
                    return;
                }
                //-------------------
                RangeElemEditor rangeElemEd = new RangeElemEditor(null,
                                                                  LegEditorPane.this.chkLegType.isSelected(),
                                                                  edc.toString());
                DlgContainer dlg = new DlgContainer("Add Range",
                                                    true,
                                                    rangeElemEd);
                UIUtils.dlgToScreenCenter(dlg);
                if (dlg.execute())
                {
                    Vector<RangeElemDC> vecElems = rangeElemEd.getRangeElems();
                    for (RangeElemDC elem : vecElems)
                    {
                        LegEditorPane.this.rangeTableModel.addRangeElem(elem);
                    }
                }
            }
        });
        buttonsPane.add(btnAdd);
        //-------------------
        JButton btnRemove = new JButton("Remove");
        btnRemove.setPreferredSize(d_75x21);
        btnRemove.setFont(new Font("Arial", Font.PLAIN, 11));
        btnRemove.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Removal acts on the table's current single selection.
                LegEditorPane.this.rangeTableModel.removeSelected();
            }
        });
        buttonsPane.add(btnRemove);
        //-------------------
        rangeEd.add(buttonsPane, BorderLayout.SOUTH);
        return rangeEd;
    }

    /**
     * For raster layers the preselected entry is the one with id 0. For point, line and polygon
     * layers it is the one whose name matches the stored attribute name, ignoring case. Any other
     * type, or no match, gives index -1, which leaves the combo box without a selection.
     */
    private JPanel getLegAttrSelector()
    {
        int selIndex = -1;
        int ltype = this.legDataHolder.getLayerLegInfo().getLayerType();
        String attrName = this.legDataHolder.getLayerLegInfo().getAttrName();
        Vector<ListElem> vecAttrList = this.legDataHolder.getVecLegAttrs();
        if (ltype == 5)
        {
            selIndex = getElemIndexById(vecAttrList,
                                        0);
        }
        else if (ltype == 1 ||
            ltype == 2 ||
            ltype == 3)
        {
            selIndex = getElemIndexByName(vecAttrList, attrName);
        }
        //-------------------
        JPanel attrSelector = new JPanel(new BorderLayout());
        JLabel label = new JLabel("Attribute:");
        label.setPreferredSize(new Dimension(55, 21));
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        attrSelector.add(label, BorderLayout.WEST);
        this.cmbLegAttrSelector.setModel(new DefaultComboBoxModel(vecAttrList));
        this.cmbLegAttrSelector.setSelectedIndex(selIndex);
        this.cmbLegAttrSelector.setFont(new Font("Arial", Font.PLAIN, 12));
        this.cmbLegAttrSelector.setPreferredSize(new Dimension(235, 21));
        // Switching the attribute reevaluates the unique-values box and empties the table, so rows
        // made for one attribute are not kept under another.
        this.cmbLegAttrSelector.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                LegEditorPane.this.updateLegTypeSelectorEnabledState();
                LegEditorPane.this.rangeTableModel.setRangeElems(null);
            }
        });
        // Runs once for the preselected attribute; it changes nothing when no attribute is
        // selected.
        this.updateLegTypeSelectorEnabledState();
        attrSelector.add(this.cmbLegAttrSelector, BorderLayout.CENTER);
        return attrSelector;
    }

    /**
     * Builds the unique-values box. Its listener is added only after the initial tick is set, so
     * building the pane does not clear the rows just loaded.
     */
    private JPanel getLegTypeSelector()
    {
        JPanel legTypeSelector = new JPanel(new BorderLayout());
        //-------------------
        this.chkLegType.setPreferredSize(this.d_120x21);
        this.chkLegType.setFont(new Font("Arial", Font.PLAIN, 12));
        // Examples: legType 2 or 3 ticks the box, while 1 or -1 leaves it clear.
        if (this.legType >= 0 && this.legType != 1)
        {
            this.chkLegType.setSelected(true);
        }
        else
        {
            this.chkLegType.setSelected(false);
        }
        // Any toggle empties the table, because the kind of value each row holds depends on this
        // setting.
        this.chkLegType.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
                LegEditorPane.this.rangeTableModel.setRangeElems(null);
            }
        });
        legTypeSelector.add(this.chkLegType, BorderLayout.NORTH);
        return legTypeSelector;
    }

    /**
     * Maps the selected attribute's ListElem type to the box state. Type 13 forces it clear and
     * locked, types 11, 12 and 16 leave the user free to choose, and every other type forces it
     * ticked and locked. Nothing changes when no attribute is selected.
     */
    private void updateLegTypeSelectorEnabledState()
    {
        ListElem edc = (ListElem) this.cmbLegAttrSelector.getSelectedItem();
        if (edc == null)
        {
            return;
        }
        if (edc.type == 13)
        {
            this.chkLegType.setSelected(false);
            this.chkLegType.setEnabled(false);
        }
        else if (edc.type == 11 ||
                 edc.type == 12 ||
                 edc.type == 16)
        {
            this.chkLegType.setEnabled(true);
        }
        else
        {
            this.chkLegType.setSelected(true);
            this.chkLegType.setEnabled(false);
        }
    }

    /**
     * Stacks the label attribute, font and two color editors, followed by a Reset button that
     * restores label defaults without touching the legend data.
     */
    private JPanel getTextLabelEd()
    {
        JPanel labelEd = new JPanel();
        labelEd.setLayout(new BoxLayout(labelEd, BoxLayout.PAGE_AXIS));
        //-------------------
        labelEd.add(getLabelAttrSelector());
        labelEd.add(Box.createVerticalStrut(10));
        labelEd.add(getLabelFontEd());
        labelEd.add(Box.createVerticalStrut(10));
        labelEd.add(getLabelColorEd());
        labelEd.add(Box.createVerticalStrut(10));
        labelEd.add(getLabelHaloColorEd());
        labelEd.add(Box.createVerticalStrut(20));
        //-------------------
        JPanel buttonsPane = new JPanel();
        buttonsPane.setLayout(new BoxLayout(buttonsPane, BoxLayout.LINE_AXIS));
        buttonsPane.add(Box.createHorizontalGlue());
        JButton btnReset = new JButton("Reset");
        btnReset.setPreferredSize(new Dimension(80, 21));
        btnReset.setFont(new Font("Arial", Font.PLAIN, 11));
        btnReset.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                // Reset clears the label attribute and the chosen font and restores black text
                // with a white halo. The null font makes createMapLayerLegend leave the label font
                // out, and no selected attribute makes createLegend write a null label attribute.
                LegEditorPane.this.cmbLabelAttrSelector.setSelectedIndex(-1);
                LegEditorPane.this.labelFont = null;
                LegEditorPane.this.txtFontDescr.setText(null);
                LegEditorPane.this.labelColorBox.setColor(Color.BLACK);
                LegEditorPane.this.labelHaloColorBox.setColor(Color.WHITE);
            }
        });
        buttonsPane.add(btnReset);
        labelEd.add(buttonsPane);
        labelEd.add(Box.createVerticalGlue());
        return labelEd;
    }

    /**
     * Lists all attributes, not only those offered for the legend, and preselects the stored label
     * attribute by case-insensitive name. A null or unknown name leaves no selection.
     */
    private JPanel getLabelAttrSelector()
    {
        String attrName = this.legDataHolder.getLayerLegInfo().getLabelAttrName();
        Vector<ListElem> vecAttrList = this.legDataHolder.getVecAllAttrs();
        int selIndex = getElemIndexByName(vecAttrList, attrName);
        //-------------------
        JPanel attrSelector = new JPanel(new BorderLayout());
        JLabel label = new JLabel("Attribute:");
        label.setPreferredSize(new Dimension(55, 21));
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        attrSelector.add(label, BorderLayout.WEST);
        this.cmbLabelAttrSelector.setModel(new DefaultComboBoxModel(vecAttrList));
        this.cmbLabelAttrSelector.setSelectedIndex(selIndex);
        this.cmbLabelAttrSelector.setFont(new Font("Arial", Font.PLAIN, 12));
        this.cmbLabelAttrSelector.setPreferredSize(new Dimension(235, 21));
        this.cmbLabelAttrSelector.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent e)
            {
            }
        });
        attrSelector.add(this.cmbLabelAttrSelector, BorderLayout.CENTER);
        return attrSelector;
    }

    /**
     * Takes the legend's label font as the starting value and shows it as family and size, e.g.
     * family Arial at size 12 shows "Arial, 12px". The text field is read-only, so the font
     * changes only through the button.
     */
    private JPanel getLabelFontEd()
    {
        this.labelFont = this.legDataHolder.getLayerLegInfo().getLayerLegend().getLabelFont();
        //-------------------
        JPanel fontSelector = new JPanel();
        fontSelector.setLayout(new BoxLayout(fontSelector, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel("Label Font:");
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        fontSelector.add(label);
        this.txtFontDescr.setPreferredSize(this.d_120x21);
        this.txtFontDescr.setFont(new Font("Arial", Font.PLAIN, 12));
        this.txtFontDescr.setEditable(false);
        this.txtFontDescr.setText(this.labelFont.getFamily() + ", " + this.labelFont.getSize() + "px");
        fontSelector.add(this.txtFontDescr);
        fontSelector.add(Box.createHorizontalStrut(5));
        JButton btnFont = new JButton(" ... ");
        // Opens a font chooser seeded with the current label font; labelFont and its description
        // are replaced only when the dialog ends with OK.
        btnFont.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                FontChooserPanel fontChooserPane = new FontChooserPanel(LegEditorPane.this.labelFont);
                DlgContainer dlg = new DlgContainer("Select Font...",
                                                    true,
                                                    fontChooserPane);
                UIUtils.dlgToScreenCenter(dlg);
                if (dlg.execute())
                {
                    LegEditorPane.this.labelFont = fontChooserPane.getSelectedFont();
                    LegEditorPane.this.txtFontDescr.setText(
                        LegEditorPane.this.labelFont.getFamily() + ", " +
                        LegEditorPane.this.labelFont.getSize() + "px");
                }
            }
        });
        fontSelector.add(btnFont);
        return fontSelector;
    }

    /**
     * Shows the label text color with the legend alpha; this swatch does not follow the
     * transparency slider afterwards.
     */
    private JPanel getLabelColorEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        Color labelColor = llinfo.getLayerLegend().getLabelColor();
        int alpha = llinfo.getLayerLegend().getAlpha();
        //-------------------
        return getColorEd("Label Color:",
                          this.labelColorBox,
                          labelColor,
                          alpha);
    }

    /**
     * Shows the label halo color with the legend alpha; like the label color swatch, it does not
     * follow the transparency slider.
     */
    private JPanel getLabelHaloColorEd()
    {
        LayerLegInfo llinfo = this.legDataHolder.getLayerLegInfo();
        Color labelHaloColor = llinfo.getLayerLegend().getLabelHaloColor();
        int alpha = llinfo.getLayerLegend().getAlpha();
        //-------------------
        return getColorEd("Label Halo Color:",
                          this.labelHaloColorBox,
                          labelHaloColor,
                          alpha);
    }

    /**
     * Shared by all four color editors: it applies the color and alpha to the given ColorBox field
     * and places it beside a fixed-width label. Because the box is a field, its current color is
     * what createMapLayerLegend reads later.
     */
    private JPanel getColorEd(String title,
                              ColorBox colorBox,
                              Color color,
                              int alpha)
    {
        JPanel colorEd = new JPanel();
        colorEd.setLayout(new BoxLayout(colorEd, BoxLayout.LINE_AXIS));
        JLabel label = new JLabel(title);
        label.setPreferredSize(this.d_120x21);
        label.setFont(new Font("Arial", Font.PLAIN, 12));
        colorEd.add(label);
        colorBox.setPreferredSize(this.d_50x25);
        colorBox.setMaximumSize(this.d_50x25);
        colorBox.setColor(color, alpha);
        colorEd.add(colorBox);
        colorEd.add(Box.createHorizontalGlue());
        return colorEd;
    }

    /**
     * Linear scan that returns the first position whose id matches, or -1 if none does; with
     * duplicate ids the earliest entry wins.
     */
    private int getElemIndexById(Vector<ListElem> vec, int id)
    {
        for (int i = 0; i < vec.size(); i++)
        {
            ListElem elem = vec.get(i);
            if (elem.id == id)
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Linear scan that compares names ignoring case and returns the first match or -1;
     * equalsIgnoreCase is false for a null argument, so a null name always gives -1.
     */
    private int getElemIndexByName(Vector<ListElem> vec, String name)
    {
        for (int i = 0; i < vec.size(); i++)
        {
            ListElem elem = vec.get(i);
            if (elem.name.equalsIgnoreCase(name))
            {
                return i;
            }
        }
        return -1;
    }

    /**
     * Only polygon (3) and raster (5) layers get a legend type; point and line layers, and any
     * layer with no attribute selected, get -1. Attribute type 14 gives 3 and type 13 gives 1, and
     * any other type gives 2 when unique values is ticked and 1 otherwise. Example: a polygon
     * layer with attribute type 12 and the box ticked gives 2.
     */
    private int getMapLayerLegendType()
    {
        int legendType = -1;
        //-------------------
        int layerType = this.legDataHolder.getLayerLegInfo().getLayerType();
        if (layerType == 5 ||
            layerType == 3)
        {
            ListElem elem = (ListElem) this.cmbLegAttrSelector.getSelectedItem();
            if (elem != null)
            {
                if (elem.type == 14)
                {
                    legendType = 3;
                }
                else if(elem.type == 13)
                {
                    legendType = 1;
                }
                else
                {
                    // For types 11, 12 and 16 the box reflects the user's choice; for the
                    // remaining types updateLegTypeSelectorEnabledState has already forced it
                    // ticked.
                    legendType = this.chkLegType.isSelected() ? 2 : 1;
                }
            }
        }
        return legendType;
    }

    /**
     * Turns each table row into a LegElem with its label and fill color, and fills the value
     * vector according to the legend type: one DoubleRange from two doubles, each int boxed, or
     * each string. Rows whose value vector stays empty are dropped, and an empty result becomes
     * null. With legend type -1 no case matches, so every row is dropped and null is returned.
     */
    private Vector<LegElem> getLegendElements(int legendType)
    {
        if (this.rangeTableModel == null)
        {
            return null;
        }
        Vector<RangeElemDC> vecRange = this.rangeTableModel.getRangeElems();
        if (vecRange == null || vecRange.size() <= 0)
        {
            return null;
        }
        Vector<LegElem> elems = new Vector<LegElem>();
        for (RangeElemDC range : vecRange)
        {
            LegElem elem = new LegElem();
            elem.setTextLabel(range.getLabel());
            elem.setFillColor(range.getFillColor());
            Vector<Object> vecValue = new Vector<Object>();
            // legend types: 1 - double ranges, 2 - integer values, 3 - string values
            switch (legendType)
            {
                case 1:
                    // Indices 0 and 1 are read, so a non-null range array must hold at least two
                    // values.
                    double[] dvals = range.getRangeValue();
                    if (dvals != null)
                    {
                        DoubleRange dr = new DoubleRange(dvals[0],
                                                         dvals[1]);
                        vecValue.addElement(dr);
                    }
                    break;
                case 2:
                    int[] ivals = range.getIntValue();
                    if (ivals != null)
                    {
                        for (int iv : ivals)
                        {
                            vecValue.addElement(Integer.valueOf(iv));
                        }
                    }
                    break;
                case 3:
                    String[] svals = range.getStringValue();
                    if (svals != null)
                    {
                        for (String sv : svals)
                        {
                            vecValue.addElement(sv);
                        }
                    }
                    break;
            }
            // A row only enters the legend when it contributed at least one value, so rows left
            // without a value for the current legend type are dropped.
            if (vecValue.size() > 0)
            {
                elem.setVecValue(vecValue);
                elems.addElement(elem);
            }
        }
        if (elems.size() <= 0)
        {
            return null;
        }
        return elems;
    }

    /**
     * Parses the comma-separated pattern, e.g. "4,2" gives {4, 2}. Blank text gives null, and so
     * does any piece for which UIUtils.strToInt, called with -1 as its second argument, returns a
     * negative number.
     */
    private int[] getLineType()
    {
        String str = this.txtLineType.getText();
        if (str == null || str.trim().length() <= 0)
        {
            return null;
        }
        String[] arr = str.split(",");
        int[] res = new int[arr.length];
        for (int i = 0; i < arr.length; i++)
        {
            int v = UIUtils.strToInt(arr[i], -1);
            if (v < 0)
            {
                return null;
            }
            res[i] = v;
        }
        // Text such as "," is not blank, yet split drops trailing empty strings and returns zero
        // pieces, so this check turns that case into null.
        if (res.length <= 0)
        {
            return null;
        }
        return res;
    }

    /**
     * Builds a fresh legend from the widget values instead of editing the original, copying only
     * the title from it. Line width, line type and the line and fill colors are always written, so
     * layer types whose tabs lack those controls get the values of unconfigured widgets. Point
     * type and size are written only for point layers, and label settings only for point, line and
     * polygon layers.
     */
    private MapLayerLegend createMapLayerLegend()
    {
        MapLayerLegend legend = new MapLayerLegend();
        legend.setTitle(this.legDataHolder.getLayerLegInfo().getLayerLegend().getTitle());
        // The type is computed once and passed to getLegendElements, so the elements are built for
        // the same legend type that is stored.
        int legendType = getMapLayerLegendType();
        legend.setType(legendType);
        legend.setVecElems(getLegendElements(legendType));
        //-------------------
        legend.setDefLineWidth(this.sldLineWidth.getValue());
        legend.setDefLineType(getLineType());
        legend.setDefLineColor(this.defLineColorBox.getColor());
        //-------------------
        legend.setDefFillColor(this.defFillColorBox.getColor());
        //-------------------
        int layerType = this.legDataHolder.getLayerLegInfo().getLayerType();
        if (layerType == 1)
        {
            ListElem elem = (ListElem) this.cmbPointType.getSelectedItem();
            if (elem != null)
            {
                legend.setDefPointType(elem.id);
            }
            legend.setDefPointSize(this.sldPointSize.getValue());
        }
        //-------------------
        legend.setAlpha(this.sldTransparency.getValue());
        //-------------------
        if (layerType == 1 ||
            layerType == 2 ||
            layerType == 3)
        {
            if (this.labelFont != null)
            {
                legend.setLabelFont(this.labelFont);
            }
            legend.setLabelColor(this.labelColorBox.getColor());
            legend.setLabelHaloColor(this.labelHaloColorBox.getColor());
        }
        //-------------------
        return legend;
    }

    /**
     * Wraps the new legend in a LayerLegInfo for the same layer type and layer ID, copying the
     * no-data value unchanged. The legend attribute's name and type come from the selected entry
     * and default to null and -1 when none is selected; the label attribute name is null when none
     * is selected.
     */
    private LayerLegInfo createLegend()
    {
        MapLayerLegend legend = createMapLayerLegend();
        int layerType = this.legDataHolder.getLayerLegInfo().getLayerType();
        LayerLegInfo llinfo = new LayerLegInfo(layerType, legend);
        String layerId = this.legDataHolder.getLayerLegInfo().getLayerID();
        llinfo.setLayerID(layerId);
        //-------------------
        int attrType = -1;
        String attrName = null;
        ListElem elem = (ListElem) this.cmbLegAttrSelector.getSelectedItem();
        if(elem != null)
        {
            attrName = elem.name;
            attrType = elem.type;
        }
        llinfo.setAttrName(attrName);
        llinfo.setAttrType(attrType);
        llinfo.setNoDataValue(this.legDataHolder.getLayerLegInfo().getNoDataValue());
        //-------------------
        String labelAttrName = null;
        elem = (ListElem) this.cmbLabelAttrSelector.getSelectedItem();
        if (elem != null)
        {
            labelAttrName = elem.name;
        }
        llinfo.setLabelAttrName(labelAttrName);
        return llinfo;
    }

    public LegDataHolder getLegDataHolder()
    {
        return this.legDataHolder;
    }

    public LayerLegInfo getCreatedLegend()
    {
        return createdLegend;
    }

    /**
     * Returns the panel itself, so the dialog shows this editor directly.
     */
    public JPanel getContentPane()
    {
        return this;
    }

    /**
     * Checks the line-type text before building anything. Blank text is accepted; otherwise every
     * comma-separated piece must parse as an int after trimming. Example: "4, 2" passes, while
     * "4,a" shows a warning and returns false, leaving createdLegend as it was. Only after the
     * check passes is the legend built and true returned.
     */
    public boolean handleOkAction()
    {
        try
        {
            String str = this.txtLineType.getText();
            if (str == null || str.trim().length() <= 0)
            {
                // an empty line type is allowed
            }
            else
            {
                String[] arr = str.split(",");
                //-------------------
                for (String s : arr)
                {
                    Integer.parseInt(s.trim());
                }
            }
        }
        catch (Exception ex)
        {
            JOptionPane.showMessageDialog(this, "Incorrect line type format! Use the following format: x,y!",
                                          "Error", JOptionPane.WARNING_MESSAGE);
            return false;
        }
        //-------------------
        this.createdLegend = createLegend();
        return true;
    }

    /**
     * Discards any earlier result so getCreatedLegend returns null after cancel; it always returns
     * true.
     */
    public boolean handleCancelAction()
    {
        this.createdLegend = null;
        return true;
    }

    /**
     * Handles double-clicks on the range table; single clicks are left to the table's own
     * selection handling.
     */
    private class SelectionMouseListener extends MouseAdapter
    {

        public void mouseClicked(MouseEvent me)
        {
            // Nothing happens unless a row is selected and a legend attribute is chosen.
            if (me.getClickCount() == 2)
            {
                RangeElemDC selRange = LegEditorPane.this.rangeTableModel.getSelRangeElem();
                if (selRange == null)
                {
                    return;
                }
                ListElem edc = (ListElem) LegEditorPane.this.cmbLegAttrSelector.getSelectedItem();
                if (edc == null)
                {
                    return;
                }
                //-------------------
                RangeElemEditor rangeElemEd = new RangeElemEditor(selRange, LegEditorPane.this.chkLegType.isSelected(),
                                                                  edc.toString());
                DlgContainer dlg = new DlgContainer("Edit Range",
                                                    true,
                                                    rangeElemEd);
                UIUtils.dlgToScreenCenter(dlg);
                // On OK the first returned row replaces the selected one and any further rows are
                // added through addRangeElem; on cancel the table is unchanged.
                if (dlg.execute())
                {
                    Vector<RangeElemDC> vecElems = rangeElemEd.getRangeElems();
                    LegEditorPane.this.rangeTableModel.setSelRangeElem(vecElems.get(0));
                    for (int i = 0; i < vecElems.size(); i++)
                    {
                        if (i > 0)
                        {
                            LegEditorPane.this.rangeTableModel.addRangeElem(vecElems.get(i));
                        }
                        else
                        {
                            LegEditorPane.this.rangeTableModel.setSelRangeElem(vecElems.get(i));
                        }
                    }
                }
            }
        }
    }

}
