/*
 * Holds one company's name, partner flag, image, country and security number, all as strings,
 * filled either by the full constructor or by setters.
 */
package net.talrolor.panic.button.beanclass;

/**
 * One security company of the server's list.
 */
public class CompaniesModel {

    private String companyName;
    /**
     * Kept as the text the server sent, so it is compared as a string, not a boolean.
     */
    private String isResponderPartner;
    private String companyImage;
    private String countryName;
    private String securityNumber;

    /**
     * Leaves every field null until a setter fills it, which lets a parser fill fields one at a
     * time.
     */
    public CompaniesModel() {
    }

    /**
     * Parameter order matches the field order; since all five are strings, swapped arguments still
     * compile.
     */
    public CompaniesModel(String companyName, String isResponderPartner, String companyImage, String countryName, String securityNumber) {
        this.companyName = companyName;
        this.isResponderPartner = isResponderPartner;
        this.companyImage = companyImage;
        this.countryName = countryName;
        this.securityNumber = securityNumber;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getIsResponderPartner() {
        return isResponderPartner;
    }

    public void setIsResponderPartner(String isResponderPartner) {
        this.isResponderPartner = isResponderPartner;
    }

    public String getCompanyImage() {
        return companyImage;
    }

    public void setCompanyImage(String companyImage) {
        this.companyImage = companyImage;
    }

    public void setCountryName(String countryName) {
        this.countryName = countryName;
    }

    public void setSecurityNumber(String securityNumber) {
        this.securityNumber = securityNumber;
    }
}
