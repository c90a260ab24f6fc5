package com.galvodor.errornote.entity;

import com.bigkoo.pickerview.model.IPickerViewData;

import java.util.List;

/**
 * province.json 里的一个省：名称和城市（城市带区县）
 */
public class JsonBean implements IPickerViewData {
    private String name;
    private List<CityBean> city;

    public List<CityBean> getCityList() {
        return city;
    }

    @Override
    public String getPickerViewText() {
        return name;
    }

    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area;
        }
    }
}
