package org.d2m2.data;

import java.util.ArrayList;

import org.simpleframework.xml.Default;
import org.simpleframework.xml.DefaultType;
import org.simpleframework.xml.Element;

@Default(value = DefaultType.FIELD)
public class TransferSite extends Site {
    
    protected double initialVolume;
    protected double dispersionRatio;
    @Element(required = false)
    protected Double materialPerPeriod;
    protected double maintenancePerPeriod;
    protected double unitDisposalCost;
    protected double unitReuseBenefit;
    protected double unitNERBenefit;
    protected double acquisitionCost;
    protected boolean leaseRenegotiation;
    protected int earlyAcquisitionPeriod;
    @Element(required = false)
    protected Integer latestAcquisitionPeriod;
    @Element(required = false)
    protected Integer periodsBeforeResting;
    protected int restingPeriods;
    @Element(required = false)
    protected Integer timingOfLease;
    protected double costOfLease;
    protected int reusedPossiblePeriod;
    protected double reusedVolume;
    
    protected ArrayList<TopographyRelation> topographyRelations;

    
             
    public TransferSite() {
        
        // The no-argument constructor is the one the XML deserializer uses.
        this("");
        
    }
    
    public TransferSite(String name) {

        // name is inherited from Site.
        this.name = name;
               
        initialVolume = 0.0;
        // dispersionRatio is the only numeric field that starts at a non-zero value.
        dispersionRatio = 1.0;
        // The four boxed fields start as null, meaning "not set". Their getters can return null,
        // so callers must not unbox them blindly.
        materialPerPeriod = null;
        maintenancePerPeriod = 0.0;
        unitDisposalCost = 0.0;
        unitReuseBenefit = 0.0;
        unitNERBenefit = 0.0;
        acquisitionCost = 0.0;
        leaseRenegotiation = false;
        earlyAcquisitionPeriod = 0;
        latestAcquisitionPeriod = null;
        periodsBeforeResting = null;
        restingPeriods = 0;
        timingOfLease = null;
        costOfLease = 0.0;
        reusedPossiblePeriod = 0;
        reusedVolume = 0.0;

        // Always starts with a non-null list. setTopographyRelations can replace it with null, and
        // addTopographyRelation then throws.
        topographyRelations = new ArrayList<TopographyRelation>();
    
        
    }

    /**
     * @return the initialVolume
     */
    public double getInitialVolume() {
        return initialVolume;
    }

    /**
     * @param initialVolume the initialVolume to set
     */
    public void setInitialVolume(double initialVolume) {
        this.initialVolume = initialVolume;
    }

    /**
     * @return the dispersionRatio
     */
    public double getDispersionRatio() {
        return dispersionRatio;
    }

    /**
     * @param dispersionRatio the dispersionRatio to set
     */
    public void setDispersionRatio(double dispersionRatio) {
        this.dispersionRatio = dispersionRatio;
    }

    /**
     * @return the materialPerPeriod
     */
    public Double getMaterialPerPeriod() {
        
        // May be null when the value was never set or was absent from the XML.
        return materialPerPeriod;
    }

    /**
     * @param materialPerPeriod the materialPerPeriod to set
     */
    public void setMaterialPerPeriod(Double materialPerPeriod) {
        this.materialPerPeriod = materialPerPeriod;
    }

    /**
     * @return the maintenancePerPeriod
     */
    public double getMaintenancePerPeriod() {
        return maintenancePerPeriod;
    }

    /**
     * @param maintenancePerPeriod the maintenancePerPeriod to set
     */
    public void setMaintenancePerPeriod(double maintenancePerPeriod) {
        this.maintenancePerPeriod = maintenancePerPeriod;
    }

    /**
     * @return the unitDisposalCost
     */
    public double getUnitDisposalCost() {
        return unitDisposalCost;
    }

    /**
     * @param unitDisposalCost the unitDisposalCost to set
     */
    public void setUnitDisposalCost(double unitDisposalCost) {
        this.unitDisposalCost = unitDisposalCost;
    }

    /**
     * @return the unitReuseBenefit
     */
    public double getUnitReuseBenefit() {
        return unitReuseBenefit;
    }

    /**
     * @param unitReuseBenefit the unitReuseBenefit to set
     */
    public void setUnitReuseBenefit(double unitReuseBenefit) {
        this.unitReuseBenefit = unitReuseBenefit;
    }

    /**
     * @return the unitNERBenefit
     */
    public double getUnitNERBenefit() {
        return unitNERBenefit;
    }

    /**
     * @param unitNERBenefit the unitNERBenefit to set
     */
    public void setUnitNERBenefit(double unitNERBenefit) {
        this.unitNERBenefit = unitNERBenefit;
    }

    /**
     * @return the acquisitionCost
     */
    public double getAcquisitionCost() {
        return acquisitionCost;
    }

    /**
     * @param acquisitionCost the acquisitionCost to set
     */
    public void setAcquisitionCost(double acquisitionCost) {
        this.acquisitionCost = acquisitionCost;
    }

    /**
     * @return the leaseRenegotiation
     */
    public boolean getLeaseRenegotiation() {
        return leaseRenegotiation;
    }

    /**
     * @param leaseRenegotiation the leaseRenegotiation to set
     */
    public void setLeaseRenegotiation(boolean leaseRenegotiation) {
        this.leaseRenegotiation = leaseRenegotiation;
    }

    /**
     * @return the earlyAcquisitionPeriod
     */
    public int getEarlyAcquisitionPeriod() {
        return earlyAcquisitionPeriod;
    }

    /**
     * @param earlyAcquisitionPeriod the earlyAcquisitionPeriod to set
     */
    public void setEarlyAcquisitionPeriod(int earlyAcquisitionPeriod) {
        this.earlyAcquisitionPeriod = earlyAcquisitionPeriod;
    }

    /**
     * @return the latestAcquisitionPeriod
     */
    public Integer getLatestAcquisitionPeriod() {
        // May be null. Unboxing it without a check throws.
        return latestAcquisitionPeriod;
    }

    /**
     * @param latestAcquisitionPeriod the latestAcquisitionPeriod to set
     */
    public void setLatestAcquisitionPeriod(Integer latestAcquisitionPeriod) {
        this.latestAcquisitionPeriod = latestAcquisitionPeriod;
    }

    /**
     * @return the periodsBeforeResting
     */
    public Integer getPeriodsBeforeResting() {
        // May be null.
        return periodsBeforeResting;
    }

    /**
     * @param periodsBeforeResting the periodsBeforeResting to set
     */
    public void setPeriodsBeforeResting(Integer periodsBeforeResting) {
        this.periodsBeforeResting = periodsBeforeResting;
    }

    /**
     * @return the restingPeriods
     */
    public int getRestingPeriods() {
        return restingPeriods;
    }

    /**
     * @param restingPeriods the restingPeriods to set
     */
    public void setRestingPeriods(int restingPeriods) {
        this.restingPeriods = restingPeriods;
    }

    /**
     * @return the timingOfLease
     */
    public Integer getTimingOfLease() {
        // May be null.
        return timingOfLease;
    }

    /**
     * @param timingOfLease the timingOfLease to set
     */
    public void setTimingOfLease(Integer timingOfLease) {
        this.timingOfLease = timingOfLease;
    }

    /**
     * @return the costOfLease
     */
    public double getCostOfLease() {
        return costOfLease;
    }

    /**
     * @param costOfLease the costOfLease to set
     */
    public void setCostOfLease(double costOfLease) {
        this.costOfLease = costOfLease;
    }

    /**
     * @return the reusedPossiblePeriod
     */
    public int getReusedPossiblePeriod() {
        return reusedPossiblePeriod;
    }

    /**
     * @param reusedPossiblePeriod the reusedPossiblePeriod to set
     */
    public void setReusedPossiblePeriod(int reusedPossiblePeriod) {
        this.reusedPossiblePeriod = reusedPossiblePeriod;
    }

    /**
     * @return the reusedVolume
     */
    public double getReusedVolume() {
        return reusedVolume;
    }

    /**
     * @param reusedVolume the reusedVolume to set
     */
    public void setReusedVolume(double reusedVolume) {
        this.reusedVolume = reusedVolume;
    }

    /**
     * @return the topographyRelations
     */
    public ArrayList<TopographyRelation> getTopographyRelations() {
        // Returns the live list, so callers' changes alter this site.
        return topographyRelations;
    }

    /**
     * @param topographyRelations the topographyRelations to set
     */
    public void setTopographyRelations(ArrayList<TopographyRelation> topographyRelations) {
        // Keeps the given reference as it is.
        this.topographyRelations = topographyRelations;
    }
    
    public void addTopographyRelation(TopographyRelation topographyRelation) {
        
        topographyRelations.add(topographyRelation);
    }


    
}
