/*
 * Callback contract with two methods: one receives a list of CompaniesModel objects, the other a
 * list of strings.
 */
package net.talrolor.panic.button.interfaces;

import java.util.ArrayList;

import net.talrolor.panic.button.beanclass.CompaniesModel;

public interface GetCompaniesList {

    public abstract void processCompaniesList(ArrayList<CompaniesModel> companiesModelsList);
    public abstract void processList(ArrayList<String> companyList);
}
